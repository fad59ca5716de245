/*
 * Wraps a DirectBuffer as the header of an append request, using message type 4 and reusing
 * HeaderFlyweight's layout unchanged.
 */
package lansaren.cluster.replicator.transport.aeron.message;

import org.agrona.DirectBuffer;

/**
 * Represents append request flyweight in Aeron message.
 */
public class AppendRequestHeaderFlyweight extends HeaderFlyweight {

    public static final int MESSAGE_TYPE = 4;
    /**
     * The fixed length covers only the header itself.
     */
    public static final int LENGTH = HEADER_LENGTH;

    public AppendRequestHeaderFlyweight(final DirectBuffer buffer) {
        super(buffer);
    }
}
