package lansaren.cluster.replicator.transport;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.buffer.Buffer;

/**
 * Transport API for cluster replication.
 */
public interface Transport extends Disposable {

    /**
     * @return the maximum length in byte of a payload or body.
     */
    int maxPayloadLength();

    /**
     * @return the maximum message length in byte of a Transport message.
     */
    int maxMessageLength();

    /**
     * Sends join request message.
     *
     * @param position the request position.
     */
    boolean sendJoinRequest(long position);

    /**
     * Sends join response message.
     *
     * @param position the response position.
     * @param accepted if the response accepts or reject a join.
     */
    boolean sendJoinResponse(long position, boolean accepted);

    /**
     * Sends ack event message.
     *
     * @param position the event position.
     */
    boolean sendAckEvent(long position);

    /**
     * Sends empty append message.
     *
     * @param position the message position.
     */
    boolean sendAppendRequest(long position);

    /**
     * Sends buffered append message.
     *
     * @param position  the message position.
     * @param block     the buffer containing the message data
     * @param offset    the offset in the buffer at which the data begins.
     * @param length    the length of the message data in the buffer.
     */
    boolean sendAppendRequest(long position, Buffer block, int offset, int length);

    /**
     * Reads messages from the data input queue. Do not block if
     * no available data. Delivery data to the handler, if available.
     *
     * @param handler       the handler to deliver messages to
     * @param messagesLimit the limit for the number of messages to read.
     * @return the number of messages that have been read.
     */
    int receive(TransportMessageHandler handler, int messagesLimit);
}
