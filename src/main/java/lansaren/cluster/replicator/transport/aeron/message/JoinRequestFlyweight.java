/*
 * Wraps a DirectBuffer as a join request message with type 1, adding no fields to HeaderFlyweight.
 */
package lansaren.cluster.replicator.transport.aeron.message;

import org.agrona.DirectBuffer;

/**
 * Represents join request flyweight in Aeron message.
 */
public class JoinRequestFlyweight extends HeaderFlyweight {

    public static final int MESSAGE_TYPE = 1;
    /**
     * A join request is exactly one header long.
     */
    public static final int LENGTH = HEADER_LENGTH;

    public JoinRequestFlyweight(final DirectBuffer buffer) {
        super(buffer);
    }
}
