/*
 * Bridges the replicator and the cluster coordinator over two ring buffers. The send methods fill
 * a reused message object and write it to the outgoing queue. The receive method polls the
 * incoming queue and routes each decoded message to a CoordinatorMessageHandler. Outgoing writes
 * follow a claim, encode and commit sequence, and a full queue makes the send throw instead of
 * waiting. Incoming records are handled one per receive call through dataHandler, which forwards
 * to onMessage. The preallocated messages and decoders are shared across calls, so two threads
 * sending the same kind at once would overwrite each other's fields.
 */
package lansaren.cluster.replicator;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.cluster.coordinator.message.ConnectedToFollowerEventEncoder;
import lansaren.cluster.coordinator.message.ConnectedToLeaderEventEncoder;
import lansaren.cluster.coordinator.message.CoordinatorShutdownCompleteEvent;
import lansaren.cluster.coordinator.message.CoordinatorShutdownCompleteEventDecoder;
import lansaren.cluster.coordinator.message.CoordinatorShutdownRequestEncoder;
import lansaren.cluster.coordinator.message.InvalidStateEvent;
import lansaren.cluster.coordinator.message.InvalidStateEventDecoder;
import lansaren.cluster.coordinator.message.LostConnectionToFollowerEventEncoder;
import lansaren.cluster.coordinator.message.LostConnectionToLeaderEventEncoder;
import lansaren.cluster.coordinator.message.MutableConnectedToFollowerEvent;
import lansaren.cluster.coordinator.message.MutableConnectedToLeaderEvent;
import lansaren.cluster.coordinator.message.MutableCoordinatorShutdownRequest;
import lansaren.cluster.coordinator.message.MutableLostConnectionToFollowerEvent;
import lansaren.cluster.coordinator.message.MutableLostConnectionToLeaderEvent;
import lansaren.cluster.coordinator.message.MutableRegisterNodeRequest;
import lansaren.cluster.coordinator.message.MutableServerIsReadyEvent;
import lansaren.cluster.coordinator.message.RegisterNodeRequestEncoder;
import lansaren.cluster.coordinator.message.RegisterNodeResponse;
import lansaren.cluster.coordinator.message.RegisterNodeResponseDecoder;
import lansaren.cluster.coordinator.message.ServerIsReadyEventEncoder;
import lansaren.cluster.coordinator.message.SetServerRoleEvent;
import lansaren.cluster.coordinator.message.SetServerRoleEventDecoder;
import lansaren.cluster.coordinator.message.StartOperation;
import lansaren.cluster.coordinator.message.StartOperationDecoder;

/**
 * Sends requests to and reads responses from cluster coordinator.
 */
class CoordinatorProxy {
    /**
     * Each receive call handles at most one coordinator message, so a caller must poll repeatedly
     * to drain a backlog.
     */
    protected static final int COORDINATOR_MESSAGES_LIMIT = 1;

    /**
     * The method reference is built once, so receive passes the same handler object to every read
     * call.
     */
    protected final MessageHandler dataHandler = this::onMessage;

    /**
     * Message objects are preallocated and reused: each send overwrites their fields before
     * encoding, so their contents stay valid only until the next send of the same kind.
     */
    protected final MutableRegisterNodeRequest registerNodeRequest = new MutableRegisterNodeRequest();
    protected final MutableServerIsReadyEvent serverIsReadyEvent = new MutableServerIsReadyEvent();

    protected final MutableConnectedToFollowerEvent connectedToFollowerEvent = new MutableConnectedToFollowerEvent();
    protected final MutableLostConnectionToFollowerEvent lostConnectionToFollowerEvent = new MutableLostConnectionToFollowerEvent();

    protected final MutableConnectedToLeaderEvent connectedToLeaderEvent = new MutableConnectedToLeaderEvent();
    protected final MutableLostConnectionToLeaderEvent lostConnectionToLeaderEvent = new MutableLostConnectionToLeaderEvent();

    protected final MutableCoordinatorShutdownRequest shutdownRequest = new MutableCoordinatorShutdownRequest();

    /**
     * There is one decoder for each of the incoming message types that onMessage accepts.
     */
    protected final RegisterNodeResponseDecoder registerNodeResponseDecoder = new RegisterNodeResponseDecoder();
    protected final SetServerRoleEventDecoder setServerRoleEventDecoder = new SetServerRoleEventDecoder();
    protected final StartOperationDecoder startOperationDecoder = new StartOperationDecoder();
    protected final InvalidStateEventDecoder invalidStateEventDecoder = new InvalidStateEventDecoder();
    protected final CoordinatorShutdownCompleteEventDecoder shutdownCompleteEventDecoder = new CoordinatorShutdownCompleteEventDecoder();

    protected final RingBuffer fromQueue;
    protected final RingBuffer toQueue;
    protected final CoordinatorMessageHandler messageHandler;

    /**
     * The constructor takes the queue to the coordinator first and the queue from it second. The
     * fields are named from this side's view: toQueue is written and fromQueue is read.
     */
    public CoordinatorProxy(RingBuffer toCoordinatorQueue, RingBuffer fromCoordinatorQueue, CoordinatorMessageHandler messageHandler) {
        this.fromQueue = fromCoordinatorQueue;
        this.toQueue = toCoordinatorQueue;
        this.messageHandler = messageHandler;
    }

    /**
     * All three fields are set on the shared request before encoding, so no values from a previous
     * call can carry into this one.
     */
    public void sendRegisterNodeRequest(long groupId, long nodeId, long journalPosition) {
        MutableRegisterNodeRequest request = this.registerNodeRequest;
        request.setGroupId(groupId);
        request.setNodeId(nodeId);
        request.setInitialJournalPosition(journalPosition);

        sendMessage(request, RegisterNodeRequestEncoder.INSTANCE);
    }

    /**
     * The event senders below take no arguments; each sends its preallocated instance as is.
     */
    public void sendServerIsReadyEvent() {
        MutableServerIsReadyEvent event = this.serverIsReadyEvent;
        sendMessage(event, ServerIsReadyEventEncoder.INSTANCE);
    }

    public void sendConnectedToFollowerEvent() {
        MutableConnectedToFollowerEvent event = this.connectedToFollowerEvent;
        sendMessage(event, ConnectedToFollowerEventEncoder.INSTANCE);
    }

    public void sendLostConnectionToFollowerEvent() {
        MutableLostConnectionToFollowerEvent event = this.lostConnectionToFollowerEvent;
        sendMessage(event, LostConnectionToFollowerEventEncoder.INSTANCE);
    }

    public void sendConnectedToLeaderEvent() {
        MutableConnectedToLeaderEvent event = this.connectedToLeaderEvent;
        sendMessage(event, ConnectedToLeaderEventEncoder.INSTANCE);
    }

    public void sendLostConnectionToLeaderEvent() {
        MutableLostConnectionToLeaderEvent event = this.lostConnectionToLeaderEvent;
        sendMessage(event, LostConnectionToLeaderEventEncoder.INSTANCE);
    }

    public void sendCoordinatorShutdownRequest() {
        MutableCoordinatorShutdownRequest request = this.shutdownRequest;
        sendMessage(request, CoordinatorShutdownRequestEncoder.INSTANCE);
    }

    protected <M> void sendMessage(M message, MonoEncoder<M> encoder) {
        int messageType = encoder.getMessageType();
        // The size is computed before claiming so that the queue reserves exactly the encoded body
        // length.
        int messageLength = encoder.size(message);

        int recordOffset = toQueue.claim(messageType, messageLength);

        // A negative claim offset means there is no room. The send then fails with an exception
        // and nothing is committed, so the caller must handle the failure rather than expect a
        // retry.
        if (recordOffset < 0) {
            throw new IllegalStateException("Can't send message to coordinator, output queue is full");
        }

        // message body follows the 8-byte record header
        encoder.encode(message, toQueue.buffer(), recordOffset + 8);
        // Commit comes only after encoding, so the record is published with its body already
        // written.
        toQueue.commit(recordOffset);
    }

    /**
     * Returns what fromQueue.read reports for the single permitted message; handling happens
     * inside this call through onMessage.
     */
    public int receive() {
        return fromQueue.read(dataHandler, COORDINATOR_MESSAGES_LIMIT);
    }

    protected void onMessage(int messageType, Buffer buffer, int offset, int length) {
        // Dispatch is by record type; length is not consulted, and each decoder reads from offset
        // on its own.
        switch (messageType) {
            case RegisterNodeResponse.MESSAGE_TYPE:
                RegisterNodeResponse registerNodeResponse = registerNodeResponseDecoder.decode(buffer, offset);
                messageHandler.onRegisterNodeResponse(registerNodeResponse);
                break;
            case SetServerRoleEvent.MESSAGE_TYPE:
                SetServerRoleEvent setServerRoleEvent = setServerRoleEventDecoder.decode(buffer, offset);
                messageHandler.onSetServerRoleEvent(setServerRoleEvent);
                break;
            // Only the two types above reach messageHandler; these three are decoded here and go
            // no further.
            case StartOperation.MESSAGE_TYPE:
                startOperationDecoder.decode(buffer, offset);
                break;
            case InvalidStateEvent.MESSAGE_TYPE:
                invalidStateEventDecoder.decode(buffer, offset);
                break;
            case CoordinatorShutdownCompleteEvent.MESSAGE_TYPE:
                shutdownCompleteEventDecoder.decode(buffer, offset);
                break;
            // Any type outside the five above raises an exception rather than being skipped.
            default:
                throw new IllegalArgumentException("Unsupported message type: " + messageType);
        }
    }
}
