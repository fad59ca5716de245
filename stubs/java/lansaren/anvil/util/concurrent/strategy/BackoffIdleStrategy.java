// Replacement of the maker's anvil BackoffIdleStrategy (not served by any registry): spins, yields, then parks.
package lansaren.anvil.util.concurrent.strategy;

public class BackoffIdleStrategy extends IdleStrategy {

    public BackoffIdleStrategy() {
        super(new org.agrona.concurrent.BackoffIdleStrategy());
    }
}
