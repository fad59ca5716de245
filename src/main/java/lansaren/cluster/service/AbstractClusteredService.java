package lansaren.cluster.service;

/**
 * The simplest class implementing ClusteredService interface, often you can extend it to save some boilerplate coding.
 * <p>
 * Please, note that, although simple, it already implements the standard approach
 * to a clustered service shutdown. Typically, you should follow this approach in the derived classes:
 * view ClusteredService.signalToClose javadoc to get the basic gist.
 */
public abstract class AbstractClusteredService implements ClusteredService {
    protected volatile boolean wantsToClose;

    @Override
    public void signalToClose() {
        this.wantsToClose = true;
    }

    @Override
    public boolean wantsToClose() {
        return this.wantsToClose;
    }
}
