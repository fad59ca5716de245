/*
 * Decodes the leader-connected event, which has no fields. Both decode paths read nothing from the
 * buffer, leave the object as it is and return the starting offset. The body is therefore zero
 * bytes long, matching the encoder's constants.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

/**
 * <p>
 * Notification about connection restored to leader.
 * </p>
 */
@SuppressWarnings("all")
public final class ConnectedToLeaderEventDecoder extends MonoDecoder<MutableConnectedToLeaderEvent> {
    /**
     * Creates a fresh mutable event and passes it to the base decoder along with the message type.
     */
    public ConnectedToLeaderEventDecoder() {
        this(new MutableConnectedToLeaderEvent());
    }

    public ConnectedToLeaderEventDecoder(MutableConnectedToLeaderEvent object) {
        super(ConnectedToLeaderEvent.MESSAGE_TYPE, object);
    }

    /**
     * Each call yields a new event, separate from the one held since construction.
     */
    @Override
    public MutableConnectedToLeaderEvent newObject() {
        return new MutableConnectedToLeaderEvent();
    }

// ------------------
// Top-level decoding
// ------------------

    @Override
    public int decode(MutableConnectedToLeaderEvent object, Buffer buffer, int offset) {
        int resultingOffset = offset;

        // The encoder's ROOT_BLOCK_SIZE of zero keeps the offset unchanged, for example 24 stays
        // 24.
        resultingOffset += ConnectedToLeaderEventEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return ConnectedToLeaderEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableConnectedToLeaderEvent object, Buffer buffer, int offset, int version) {
        // fieldsOffset is never advanced, so the versioned decode also returns the offset
        // untouched for any version.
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
