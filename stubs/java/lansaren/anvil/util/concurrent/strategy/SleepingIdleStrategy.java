// Replacement of the maker's anvil SleepingIdleStrategy (not served by any registry): sleeps when idle.
package lansaren.anvil.util.concurrent.strategy;

public class SleepingIdleStrategy extends IdleStrategy {

    public SleepingIdleStrategy(final long sleepPeriodNs) {
        super(new org.agrona.concurrent.SleepingIdleStrategy(sleepPeriodNs));
    }
}
