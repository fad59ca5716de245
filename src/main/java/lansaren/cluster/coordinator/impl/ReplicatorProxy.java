/*
 * Pairs the two directions of coordinator and replicator traffic. A parser reads the
 * to-coordinator queue and passes each message to the supplied handler, and a sender writes into
 * the from-coordinator queue.
 */
package lansaren.cluster.coordinator.impl;

import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.cluster.coordinator.intf.ReplicatorMessageHandler;
import lansaren.cluster.coordinator.intf.ReplicatorMessageReceiver;
import lansaren.cluster.coordinator.intf.ToReplicatorMessageSender;

class ReplicatorProxy {

    private final ReplicatorMessageReceiver receiver;
    private final ToReplicatorMessageSender sender;

    /**
     * The order of the two queues matters: the first is read from, and the second is written to.
     */
    public ReplicatorProxy(RingBuffer toCoordinatorQueue, RingBuffer fromCoordinatorQueue, ReplicatorMessageHandler messageHandler) {
        this.receiver = new ReplicatorMessageParserImpl(toCoordinatorQueue, messageHandler);
        this.sender = new ReplicatorMessageSenderImpl(fromCoordinatorQueue);
    }

    public ToReplicatorMessageSender getSender() {
        return sender;
    }

    public ReplicatorMessageReceiver getReceiver() {
        return receiver;
    }
}
