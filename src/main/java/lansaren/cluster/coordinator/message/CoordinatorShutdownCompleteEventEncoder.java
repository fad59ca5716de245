/*
 * Encodes the shutdown-complete event as an empty body. No method writes to the buffer, and each
 * returns the offset it received, so size and encode both account for zero bytes. The private
 * constructor leaves INSTANCE as the only encoder object.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

/**
 * <p>
 * Event indicating that {@link CoordinatorShutdownRequest} shutdown successfully done.
 * </p>
 * <p>
 * Must send this event before close.
 * </p>
 */
@SuppressWarnings("all")
public final class CoordinatorShutdownCompleteEventEncoder extends MonoEncoder<CoordinatorShutdownCompleteEvent> {
    /**
     * The sole instance; the private constructor prevents any other.
     */
    public static final CoordinatorShutdownCompleteEventEncoder INSTANCE = new CoordinatorShutdownCompleteEventEncoder();

    /**
     * Alignment of one byte, independent of the version argument.
     */
    public static final int ALIGNMENT = 1;

    /**
     * The decoder reads this constant too, so changing it changes both sides.
     */
    public static final int ROOT_BLOCK_SIZE = 0;

// ------------------
// Constructor
// ------------------

    private CoordinatorShutdownCompleteEventEncoder() {
        super(CoordinatorShutdownCompleteEvent.MESSAGE_TYPE);
    }

// ------------------
// Top-level encoding
// ------------------

    @Override
    public int size(CoordinatorShutdownCompleteEvent object, int offset) {
        // Gives the offset where the body ends. With nothing to write, it equals the start.
        int resultingOffset = offset;

        return resultingOffset;
    }

    @Override
    public int encode(CoordinatorShutdownCompleteEvent object, MutableBuffer buffer, int offset) {
        int resultingOffset = offset;

        // Adding the zero root block size leaves the offset as it was, keeping encode in step with
        // size.
        resultingOffset += ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return ALIGNMENT;
    }

    @Override
    public int encode(CoordinatorShutdownCompleteEvent object, MutableBuffer buffer, int offset, int version) {
        // fieldsOffset is never advanced, so the local ROOT_BLOCK_SIZE is 0 and the version has no
        // effect on the result.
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
