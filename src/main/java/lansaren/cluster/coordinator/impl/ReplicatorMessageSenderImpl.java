/*
 * Writes coordinator-to-replicator messages into a shared ring buffer. Each public send method
 * fills the reusable message object kept in a field for that kind and passes it to sendMessage
 * with the matching encoder singleton. sendMessage sizes the record through the encoder, claims
 * that much space, encodes the message in place and then commits the record. Because each kind has
 * one message object per instance, calls that overlap on the same instance would write into the
 * same object.
 */
package lansaren.cluster.coordinator.impl;

import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.cluster.coordinator.intf.ToReplicatorMessageSender;
import lansaren.cluster.coordinator.message.CoordinatorShutdownCompleteEventEncoder;
import lansaren.cluster.coordinator.message.InvalidStateEventEncoder;
import lansaren.cluster.coordinator.message.MutableCoordinatorShutdownCompleteEvent;
import lansaren.cluster.coordinator.message.MutableInvalidStateEvent;
import lansaren.cluster.coordinator.message.MutableRegisterNodeResponse;
import lansaren.cluster.coordinator.message.MutableSetServerRoleEvent;
import lansaren.cluster.coordinator.message.MutableStartOperation;
import lansaren.cluster.coordinator.message.RegisterNodeResponseEncoder;
import lansaren.cluster.coordinator.message.ServerRole;
import lansaren.cluster.coordinator.message.SetServerRoleEventEncoder;
import lansaren.cluster.coordinator.message.StartOperationEncoder;

public class ReplicatorMessageSenderImpl implements ToReplicatorMessageSender {

    /**
     * Each send overwrites this object's fields before encoding it, so no message is allocated per
     * call.
     */
    protected final MutableRegisterNodeResponse registerNodeResponse = new MutableRegisterNodeResponse();

    protected final MutableSetServerRoleEvent setServerRoleEvent = new MutableSetServerRoleEvent();

    protected final MutableStartOperation startOperation = new MutableStartOperation();

    protected final MutableInvalidStateEvent invalidStateEvent = new MutableInvalidStateEvent();

    protected final MutableCoordinatorShutdownCompleteEvent shutdownCompleteEvent = new MutableCoordinatorShutdownCompleteEvent();

    /**
     * Queue this sender writes into; ReplicatorProxy passes its from-coordinator queue here.
     */
    protected final RingBuffer fromQueue;


    public ReplicatorMessageSenderImpl(RingBuffer fromCoordinatorQueue) {
        this.fromQueue = fromCoordinatorQueue;
    }

    @Override
    public void sendRegisterNodeResponse(boolean success) {
        final MutableRegisterNodeResponse msg = this.registerNodeResponse;
        msg.setSuccess(success);
        sendMessage(msg, RegisterNodeResponseEncoder.INSTANCE);
    }

    @Override
    public void sendSetServerRoleEvent(ServerRole serverRole, int term) {
        final MutableSetServerRoleEvent msg = this.setServerRoleEvent;
        msg.setServerRole(serverRole);
        msg.setTerm(term);

        sendMessage(msg, SetServerRoleEventEncoder.INSTANCE);
    }

    @Override
    public void sendStartOperation() {
        // Nothing is set on this message before encoding, so the same unchanged instance is
        // encoded on every call.
        final MutableStartOperation msg = this.startOperation;
        sendMessage(msg, StartOperationEncoder.INSTANCE);
    }

    @Override
    public void sendInvalidStateEvent() {
        final MutableInvalidStateEvent msg = this.invalidStateEvent;
        sendMessage(msg, InvalidStateEventEncoder.INSTANCE);
    }

    @Override
    public void sendShutdownCompleteEvent() {
        final MutableCoordinatorShutdownCompleteEvent msg = this.shutdownCompleteEvent;
        sendMessage(msg, CoordinatorShutdownCompleteEventEncoder.INSTANCE);
    }

    /**
     * Works for any message type whose encoder reports a message type id and an encoded size. It
     * claims space, encodes, then commits, in that order.
     */
    private <M> void sendMessage(M message, MonoEncoder<M> codec) {
        final int messageType = codec.getMessageType();
        final int messageLength = codec.size(message);

        // A negative offset means the claim failed. The message is not retried or queued; the
        // caller gets an IllegalStateException.
        final int recordOffset = fromQueue.claim(messageType, messageLength);
        if (recordOffset < 0) {
            throw new IllegalStateException("Can't send message to replicator, output queue is full");
        }

        // The payload is written starting 8 bytes past the offset returned by the claim.
        codec.encode(message, fromQueue.buffer(), recordOffset + 8);

        // Commit comes only after encode, so the record is complete before it is committed.
        fromQueue.commit(recordOffset);
    }
}
