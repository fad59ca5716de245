package lansaren.cluster.replicator.transport;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.buffer.ControlAction;

/**
 * The handler interface for receiving messages from cluster members.
 */
public interface TransportMessageHandler {

    /**
     * Invoked when join request is arrived.
     *
     * @param position the requested position.
     */
    ControlAction onJoinRequest(long position);

    /**
     * Invoked when join response is arrived.
     *
     * @param position the response position.
     * @param accepted if the response accepts or reject a join.
     */
    ControlAction onJoinResponse(long position, boolean accepted);

    /**
     * Invoked when ack event is arrived.
     *
     * @param position the event position.
     */
    ControlAction onAckEvent(long position);

    /**
     * Invoked when append request is arrived.
     *
     * @param position  the request position.
     * @param block    the buffer containing the message data.
     * @param offset    the offset in the buffer at which the data begins.
     * @param length    the length of the message data in the buffer.
     */
    ControlAction onAppendRequest(long position, Buffer block, int offset, int length);

}
