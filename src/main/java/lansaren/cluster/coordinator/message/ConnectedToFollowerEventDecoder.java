/*
 * Decodes the follower-connected event, which carries no fields. Both decode paths leave the
 * target object and the buffer untouched and return the offset they were given, so the message
 * body takes zero bytes. The versioned and unversioned paths agree because each adds a root block
 * size of zero.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

/**
 * <p>
 * Notification about any follower connected.
 * </p>
 */
@SuppressWarnings("all")
public final class ConnectedToFollowerEventDecoder extends MonoDecoder<MutableConnectedToFollowerEvent> {
    /**
     * Starts from a fresh mutable event, which is handed to the base decoder together with the
     * message type.
     */
    public ConnectedToFollowerEventDecoder() {
        this(new MutableConnectedToFollowerEvent());
    }

    public ConnectedToFollowerEventDecoder(MutableConnectedToFollowerEvent object) {
        super(ConnectedToFollowerEvent.MESSAGE_TYPE, object);
    }

    /**
     * Returns a new instance on every call rather than the one passed to the constructor.
     */
    @Override
    public MutableConnectedToFollowerEvent newObject() {
        return new MutableConnectedToFollowerEvent();
    }

// ------------------
// Top-level decoding
// ------------------

    @Override
    public int decode(MutableConnectedToFollowerEvent object, Buffer buffer, int offset) {
        int resultingOffset = offset;

        // Uses the encoder's constant, so both sides share one block length. With it at zero, an
        // offset of 40 comes back as 40.
        resultingOffset += ConnectedToFollowerEventEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return ConnectedToFollowerEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableConnectedToFollowerEvent object, Buffer buffer, int offset, int version) {
        // fieldsOffset stays 0 because no field advances it, so the result is the same offset
        // whatever the version.
        int fieldsOffset = 0;
        int resultingOffset = offset;

// ------------------
// Lengths
// ------------------

        int ROOT_BLOCK_SIZE = fieldsOffset;

// ------------------
// Fields
// ------------------

        resultingOffset += ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

}
