package lansaren.cluster.replicator.transport.aeron.message;

import org.agrona.DirectBuffer;

/**
 * Represents join response flyweight in Aeron message.
 */
public class JoinResponseFlyweight extends HeaderFlyweight {

    public static final int MESSAGE_TYPE = 2;
    public static final int LENGTH = HEADER_LENGTH + Byte.BYTES;
    public static final int ANSWER_OFFSET = HEADER_LENGTH;
    public static final byte ANSWER_ERROR = 0;
    public static final byte ANSWER_OK = 1;

    public JoinResponseFlyweight(final DirectBuffer buffer) {
        super(buffer);
    }

    /**
     * @return the answer byte from join response.
     */
    public byte answer() {
        return getByte(ANSWER_OFFSET);
    }

    /**
     * Sets the answer byte to join response.
     *
     * @param answer the answer byte.
     */
    public void answer(final byte answer) {
        putByte(ANSWER_OFFSET, answer);
    }
}
