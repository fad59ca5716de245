/*
 * Drains messages from a ring buffer and hands each one, by its type code, to a
 * ReplicatorMessageHandler callback. A caller invokes receive repeatedly. Each call reads up to a
 * fixed number of messages through dataHandler, which routes every message to onMessage. onMessage
 * picks the decoder for the type, decodes the payload at the given offset and calls the matching
 * handler method. The decoders live in fields for the object's lifetime and are reused for every
 * message.
 */
package lansaren.cluster.coordinator.impl;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.cluster.coordinator.intf.ReplicatorMessageHandler;
import lansaren.cluster.coordinator.intf.ReplicatorMessageReceiver;
import lansaren.cluster.coordinator.message.ConnectedToFollowerEvent;
import lansaren.cluster.coordinator.message.ConnectedToFollowerEventDecoder;
import lansaren.cluster.coordinator.message.ConnectedToLeaderEvent;
import lansaren.cluster.coordinator.message.ConnectedToLeaderEventDecoder;
import lansaren.cluster.coordinator.message.CoordinatorShutdownRequest;
import lansaren.cluster.coordinator.message.CoordinatorShutdownRequestDecoder;
import lansaren.cluster.coordinator.message.LostConnectionToFollowerEvent;
import lansaren.cluster.coordinator.message.LostConnectionToFollowerEventDecoder;
import lansaren.cluster.coordinator.message.LostConnectionToLeaderEvent;
import lansaren.cluster.coordinator.message.LostConnectionToLeaderEventDecoder;
import lansaren.cluster.coordinator.message.RegisterNodeRequest;
import lansaren.cluster.coordinator.message.RegisterNodeRequestDecoder;
import lansaren.cluster.coordinator.message.ServerIsReadyEvent;
import lansaren.cluster.coordinator.message.ServerIsReadyEventDecoder;

public class ReplicatorMessageParserImpl implements ReplicatorMessageReceiver {

    /**
     * Caps how many messages one receive call processes, so a single call stays bounded while the
     * queue keeps filling; with 2500 queued, three calls would take 1000, 1000 and 500.
     */
    protected static final int REPLICATOR_MESSAGES_LIMIT = 1000;

    protected final RegisterNodeRequestDecoder registerNodeRequestDecoder = new RegisterNodeRequestDecoder();

    protected final ServerIsReadyEventDecoder serverIsReadyEventDecoder = new ServerIsReadyEventDecoder();

    protected final ConnectedToFollowerEventDecoder connectedToFollowerEventDecoder = new ConnectedToFollowerEventDecoder();

    protected final LostConnectionToFollowerEventDecoder lostConnectionToFollowerEventDecoder = new LostConnectionToFollowerEventDecoder();

    protected final ConnectedToLeaderEventDecoder connectedToLeaderEventDecoder = new ConnectedToLeaderEventDecoder();

    protected final LostConnectionToLeaderEventDecoder lostConnectionToLeaderEventDecoder = new LostConnectionToLeaderEventDecoder();

    protected final CoordinatorShutdownRequestDecoder shutdownRequestDecoder = new CoordinatorShutdownRequestDecoder();

    /**
     * Created once per instance, so each receive passes the same handler object to read instead of
     * building a new lambda on every call.
     */
    protected final MessageHandler dataHandler = this::onMessage;

    protected final RingBuffer toQueue;

    protected final ReplicatorMessageHandler messageHandler;

    public ReplicatorMessageParserImpl(RingBuffer toCoordinatorQueue, ReplicatorMessageHandler messageHandler) {
        this.toQueue = toCoordinatorQueue;
        this.messageHandler = messageHandler;
    }

    @Override
    public int receive() {
        // Returns the result of read unchanged, so the caller sees exactly what the ring buffer
        // reports for this batch.
        return toQueue.read(dataHandler, REPLICATOR_MESSAGES_LIMIT);
    }

    /**
     * The length argument is not used; each decoder works from the buffer and offset alone.
     */
    protected void onMessage(int messageType, Buffer buffer, int offset, int length) {
        switch (messageType) {
            // Registration is the only message whose decoded fields reach the handler: group id,
            // node id and initial journal position, in that order.
            case RegisterNodeRequest.MESSAGE_TYPE: {
                RegisterNodeRequest registerNodeRequest = registerNodeRequestDecoder.decode(buffer, offset);
                messageHandler.onRegisterNodeRequest(
                        registerNodeRequest.getGroupId(),
                        registerNodeRequest.getNodeId(),
                        registerNodeRequest.getInitialJournalPosition());
                break;
            }
            case ServerIsReadyEvent.MESSAGE_TYPE: {
                // The decoded value is discarded because onServerIsReadyEvent takes no arguments;
                // the same holds for the other event and shutdown cases below.
                serverIsReadyEventDecoder.decode(buffer, offset);
                messageHandler.onServerIsReadyEvent();
                break;
            }
            case ConnectedToFollowerEvent.MESSAGE_TYPE: {
                connectedToFollowerEventDecoder.decode(buffer, offset);
                messageHandler.onConnectedToFollowerEvent();
                break;
            }
            case LostConnectionToFollowerEvent.MESSAGE_TYPE: {
                lostConnectionToFollowerEventDecoder.decode(buffer, offset);
                messageHandler.onLostConnectionToFollowerEvent();
                break;
            }
            case ConnectedToLeaderEvent.MESSAGE_TYPE: {
                connectedToLeaderEventDecoder.decode(buffer, offset);
                messageHandler.onConnectedToLeaderEvent();
                break;
            }
            case LostConnectionToLeaderEvent.MESSAGE_TYPE: {
                lostConnectionToLeaderEventDecoder.decode(buffer, offset);
                messageHandler.onLostConnectionToLeaderEvent();
                break;
            }
            case CoordinatorShutdownRequest.MESSAGE_TYPE: {
                shutdownRequestDecoder.decode(buffer, offset);
                messageHandler.onShutdownRequest();
                break;
            }
            default:
                // An unknown type code throws out of onMessage and so out of the read call inside
                // receive, ending that batch; how the remaining queued messages are treated is up
                // to RingBuffer.read.
                throw new IllegalArgumentException("Unsupported message type: " + messageType);
        }
    }

}
