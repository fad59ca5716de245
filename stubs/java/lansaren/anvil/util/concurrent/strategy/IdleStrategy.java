// Replacement of the maker's anvil IdleStrategy (not served by any registry), handing on to an Agrona strategy.
package lansaren.anvil.util.concurrent.strategy;

public abstract class IdleStrategy {

    private final org.agrona.concurrent.IdleStrategy strategy;

    protected IdleStrategy(final org.agrona.concurrent.IdleStrategy strategy) {
        this.strategy = strategy;
    }

    public void idle(final int workDone) {
        strategy.idle(workDone);
    }
}
