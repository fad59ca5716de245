/*
 * Encodes the leader-connected event with an empty body. No bytes are written, and size and both
 * encode methods return the offset they received. The constructor is private, so callers share the
 * single INSTANCE.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

/**
 * <p>
 * Notification about connection restored to leader.
 * </p>
 */
@SuppressWarnings("all")
public final class ConnectedToLeaderEventEncoder extends MonoEncoder<ConnectedToLeaderEvent> {
    /**
     * The only instance, because the constructor is private.
     */
    public static final ConnectedToLeaderEventEncoder INSTANCE = new ConnectedToLeaderEventEncoder();

    /**
     * One-byte alignment, returned by getAlignment regardless of version.
     */
    public static final int ALIGNMENT = 1;

    public static final int ROOT_BLOCK_SIZE = 0;

// ------------------
// Constructor
// ------------------

    private ConnectedToLeaderEventEncoder() {
        super(ConnectedToLeaderEvent.MESSAGE_TYPE);
    }

// ------------------
// Top-level encoding
// ------------------

    @Override
    public int size(ConnectedToLeaderEvent object, int offset) {
        // Returns an end position, not a length. With no fields it equals the offset passed in.
        int resultingOffset = offset;

        return resultingOffset;
    }

    @Override
    public int encode(ConnectedToLeaderEvent object, MutableBuffer buffer, int offset) {
        int resultingOffset = offset;

        // The zero-size root block keeps the returned offset equal to the input, matching size.
        resultingOffset += ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return ALIGNMENT;
    }

    @Override
    public int encode(ConnectedToLeaderEvent object, MutableBuffer buffer, int offset, int version) {
        // fieldsOffset stays 0, so the local block size is zero and the version changes nothing.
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
