/*
 * Decodes the coordinator shutdown request, whose body has no fields to read. The versioned path
 * returns the offset it was given. The unversioned path advances by the block size the encoder
 * class declares. Neither path writes to the target object.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

/**
 * <p>
 * Message indicating that coordinator should be shutdown.
 * </p>
 * <p>
 * Not successful state transition - indicates any system errors.
 * Will be sent on replicator close.
 * </p>
 */
@SuppressWarnings("all")
public final class CoordinatorShutdownRequestDecoder extends MonoDecoder<MutableCoordinatorShutdownRequest> {
    /**
     * Creates a fresh mutable request and hands it, with the message type, to the base decoder
     * through the other constructor.
     */
    public CoordinatorShutdownRequestDecoder() {
        this(new MutableCoordinatorShutdownRequest());
    }

    public CoordinatorShutdownRequestDecoder(MutableCoordinatorShutdownRequest object) {
        super(CoordinatorShutdownRequest.MESSAGE_TYPE, object);
    }

    /**
     * Returns a new request on each call, apart from the one stored at construction.
     */
    @Override
    public MutableCoordinatorShutdownRequest newObject() {
        return new MutableCoordinatorShutdownRequest();
    }

// ------------------
// Top-level decoding
// ------------------

    @Override
    public int decode(MutableCoordinatorShutdownRequest object, Buffer buffer, int offset) {
        int resultingOffset = offset;

        // Takes the block length from the encoder class, so both sides share one definition of the
        // body size.
        resultingOffset += CoordinatorShutdownRequestEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return CoordinatorShutdownRequestEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableCoordinatorShutdownRequest object, Buffer buffer, int offset, int version) {
        // No field advances fieldsOffset, so the versioned decode returns the input offset for
        // every version; 16 returns 16.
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
