/*
 * Decodes the shutdown-complete event, which carries no fields. Neither decode path reads the
 * buffer or changes the object, and both return the offset they received. This works out to a
 * zero-byte body that matches the encoder's ROOT_BLOCK_SIZE.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

/**
 * <p>
 * Event indicating that {@link CoordinatorShutdownRequest} shutdown successfully done.
 * </p>
 * <p>
 * Must send this event before close.
 * </p>
 */
@SuppressWarnings("all")
public final class CoordinatorShutdownCompleteEventDecoder extends MonoDecoder<MutableCoordinatorShutdownCompleteEvent> {
    /**
     * Supplies a new mutable event when the caller provides none; the other constructor hands it
     * to the base with the message type.
     */
    public CoordinatorShutdownCompleteEventDecoder() {
        this(new MutableCoordinatorShutdownCompleteEvent());
    }

    public CoordinatorShutdownCompleteEventDecoder(MutableCoordinatorShutdownCompleteEvent object) {
        super(CoordinatorShutdownCompleteEvent.MESSAGE_TYPE, object);
    }

    /**
     * Builds a separate instance on each call; the one given at construction is not reused here.
     */
    @Override
    public MutableCoordinatorShutdownCompleteEvent newObject() {
        return new MutableCoordinatorShutdownCompleteEvent();
    }

// ------------------
// Top-level decoding
// ------------------

    @Override
    public int decode(MutableCoordinatorShutdownCompleteEvent object, Buffer buffer, int offset) {
        int resultingOffset = offset;

        // Advances by the encoder's zero-size root block, so decoder and encoder agree; an offset
        // of 8 returns 8.
        resultingOffset += CoordinatorShutdownCompleteEventEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return CoordinatorShutdownCompleteEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableCoordinatorShutdownCompleteEvent object, Buffer buffer, int offset, int version) {
        // No field moves fieldsOffset, so the block size stays 0 and any version yields the
        // starting offset.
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
