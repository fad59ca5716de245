/*
 * Wraps a DirectBuffer as an ack event message, reusing the header layout from HeaderFlyweight and
 * adding no fields of its own.
 */
package lansaren.cluster.replicator.transport.aeron.message;

import org.agrona.DirectBuffer;

/**
 * Represents ack event flyweight in Aeron message.
 */
public class AckEventFlyweight extends HeaderFlyweight {

    public static final int MESSAGE_TYPE = 3;
    /**
     * The message length equals the header length, so nothing follows the header.
     */
    public static final int LENGTH = HEADER_LENGTH;

    public AckEventFlyweight(final DirectBuffer buffer) {
        super(buffer);
    }
}
