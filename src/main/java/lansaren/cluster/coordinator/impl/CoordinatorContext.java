/*
 * Mutable holder for the two ring buffers and the coordinator client that CoordinatorWorker reads
 * once in its constructor, so changes made after the worker is built do not reach it.
 */
package lansaren.cluster.coordinator.impl;

import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.cluster.coordinator.intf.CoordinatorClient;

public class CoordinatorContext {
    protected RingBuffer    toCoordinatorQueue;     // Messages from replicator to coordinator
    protected RingBuffer    fromCoordinatorQueue;   // Messages from coordinator to replicator
    /**
     * May be left null, in which case CoordinatorWorker substitutes a mock client built from a
     * system property.
     */
    protected CoordinatorClient coordinatorClient;

    public RingBuffer getToCoordinatorQueue() {
        return toCoordinatorQueue;
    }

    public void setToCoordinatorQueue(RingBuffer toCoordinatorQueue) {
        this.toCoordinatorQueue = toCoordinatorQueue;
    }

    public RingBuffer getFromCoordinatorQueue() {
        return fromCoordinatorQueue;
    }

    public void setFromCoordinatorQueue(RingBuffer fromCoordinatorQueue) {
        this.fromCoordinatorQueue = fromCoordinatorQueue;
    }

    public CoordinatorClient getCoordinatorClient() {
        return coordinatorClient;
    }

    public void setCoordinatorClient(CoordinatorClient coordinatorClient) {
        this.coordinatorClient = coordinatorClient;
    }
}
