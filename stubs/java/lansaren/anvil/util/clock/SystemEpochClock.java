// Replacement of the maker's anvil SystemEpochClock (not served by any registry).
package lansaren.anvil.util.clock;

public final class SystemEpochClock implements EpochClock {

    public static final SystemEpochClock INSTANCE = new SystemEpochClock();

    private SystemEpochClock() {
    }

    @Override
    public long time() {
        return System.currentTimeMillis();
    }
}
