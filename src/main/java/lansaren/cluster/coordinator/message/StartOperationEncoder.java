/*
 * Writes StartOperation messages, which have no fields. Sizing and encoding only add
 * ROOT_BLOCK_SIZE, which is zero, to the offset, so nothing is written to the buffer and the
 * message length is zero. One shared INSTANCE is exposed and the constructor is private.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

/**
 * Encoder for the StartOperation message, which has no fields.
 */
@SuppressWarnings("unused")
public final class StartOperationEncoder extends MonoEncoder<StartOperation> {
    /**
     * The encoder holds no per-message state, so this one instance can be shared by callers such
     * as CoordinatorProxy.
     */
    public static final StartOperationEncoder INSTANCE = new StartOperationEncoder();
    public static final int ROOT_BLOCK_SIZE = 0;
    public static final int ALIGNMENT = 1;
            
    private StartOperationEncoder() {
        super(StartOperation.MESSAGE_TYPE);
    }

    @Override
    public int size(StartOperation object, int offset) {
        offset += ROOT_BLOCK_SIZE;

        return offset;
    }

    @Override
    public int encode(StartOperation object, MutableBuffer buffer, int offset) {
        offset += ROOT_BLOCK_SIZE;

        return offset;
    }

    /**
     * The version is ignored and the alignment is always one.
     */
    public int getAlignment(int version) {
        return ALIGNMENT;
    }

    @Override
    public int encode(StartOperation object, MutableBuffer buffer, int offset, int version) {
        int startOffset = offset;
        return ROOT_BLOCK_SIZE + startOffset;
    }
}
