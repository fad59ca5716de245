package lansaren.cluster.replicator.transport.aeron.message;

import java.nio.ByteOrder;

import org.agrona.DirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * Represents header flyweight in Aeron message.
 */
public class HeaderFlyweight extends UnsafeBuffer {

    public static final int HEADER_LENGTH = 8;

    public static final int POSITION_OFFSET = 0;

    public HeaderFlyweight(final DirectBuffer buffer) {
        super(buffer);
    }

    /**
     * @return the position from header.
     */
    public long position() {
        return getLong(POSITION_OFFSET, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Sets the position to header.
     *
     * @param position the position
     */
    public void position(final long position) {
        putLong(POSITION_OFFSET, position, ByteOrder.LITTLE_ENDIAN);
    }
}
