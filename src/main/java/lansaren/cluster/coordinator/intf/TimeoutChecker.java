package lansaren.cluster.coordinator.intf;

public interface TimeoutChecker {
    /**
     * If was no any communications between coordinator and replicator during timeout, boolean event should be send to replicator.
     */
    boolean checkTimeout();
}
