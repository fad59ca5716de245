/*
 * Encodes the follower-connected event as an empty body. Nothing is written to the buffer, and
 * each method returns the offset it received, so size and encode agree on zero bytes. The
 * constructor is private, so the only instance is the shared INSTANCE.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

/**
 * <p>
 * Notification about any follower connected.
 * </p>
 */
@SuppressWarnings("all")
public final class ConnectedToFollowerEventEncoder extends MonoEncoder<ConnectedToFollowerEvent> {
    public static final ConnectedToFollowerEventEncoder INSTANCE = new ConnectedToFollowerEventEncoder();

    /**
     * Alignment is one byte and is returned unchanged for every version.
     */
    public static final int ALIGNMENT = 1;

    public static final int ROOT_BLOCK_SIZE = 0;

// ------------------
// Constructor
// ------------------

    private ConnectedToFollowerEventEncoder() {
        super(ConnectedToFollowerEvent.MESSAGE_TYPE);
    }

// ------------------
// Top-level encoding
// ------------------

    @Override
    public int size(ConnectedToFollowerEvent object, int offset) {
        // Reports the end offset rather than a byte count. With no fields the end equals the
        // start, so 40 gives 40.
        int resultingOffset = offset;

        return resultingOffset;
    }

    @Override
    public int encode(ConnectedToFollowerEvent object, MutableBuffer buffer, int offset) {
        int resultingOffset = offset;

        // Adding a root block size of zero leaves the offset where it was, in step with size.
        resultingOffset += ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return ALIGNMENT;
    }

    @Override
    public int encode(ConnectedToFollowerEvent object, MutableBuffer buffer, int offset, int version) {
        // No field advances fieldsOffset, so the local block size is 0 and the version argument
        // has no effect.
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
