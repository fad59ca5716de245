// Replacement of the maker's anvil EpochClock (not served by any registry).
package lansaren.anvil.util.clock;

public interface EpochClock {

    /** @return the time in milliseconds since the epoch. */
    long time();
}
