/*
 * Reads a StartOperation message, which carries no body, into a MutableStartOperation. Both decode
 * variants leave the object untouched and return the offset moved past a zero-byte root block, so
 * the returned offset equals the one passed in.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

/**
 * Decoder for the StartOperation message, which has no fields.
 */
@SuppressWarnings("unused")
public final class StartOperationDecoder extends MonoDecoder<MutableStartOperation> {

    public StartOperationDecoder() {
        this(new MutableStartOperation());
    }

    public StartOperationDecoder(MutableStartOperation object) {
        super(StartOperation.MESSAGE_TYPE, object);
    }
    
    @Override
    public MutableStartOperation newObject() {
        return new MutableStartOperation();
    }

    @Override
    public int decode(MutableStartOperation object, Buffer buffer, int offset) {
        offset += StartOperationEncoder.ROOT_BLOCK_SIZE;
        return offset;
    }

    /**
     * Alignment is one byte whatever the version, and it is taken from the encoder so both sides
     * use the same value.
     */
    public int getAlignment(int version) {
        return StartOperationEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableStartOperation object, Buffer buffer, int offset, int version) {
        int startOffset = offset;
        return StartOperationEncoder.ROOT_BLOCK_SIZE + startOffset;
    }
}
