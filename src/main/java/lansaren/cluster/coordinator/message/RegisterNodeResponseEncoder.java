/*
 * Writes a registration reply as a single boolean byte at offset 0 through the shared INSTANCE. It
 * exposes the offset, size and alignment constants that its decoder reads back. Both encode
 * methods return the end offset, and the versioned one derives the same one-byte layout locally.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class RegisterNodeResponseEncoder extends MonoEncoder<RegisterNodeResponse> {

    public static final RegisterNodeResponseEncoder INSTANCE = new RegisterNodeResponseEncoder();

    public static final int SUCCESS_OFFSET = 0;
    public static final int ROOT_BLOCK_SIZE = 1;
    /**
     * An alignment of 1 matches the one-byte block.
     */
    public static final int ALIGNMENT = 1;

    private RegisterNodeResponseEncoder() {
        super(RegisterNodeResponse.MESSAGE_TYPE);
    }

    @Override
    public int size(RegisterNodeResponse object, int offset) {
        // Returns the end offset, not the length: offset 10 gives 11.
        return offset + ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode(RegisterNodeResponse object, MutableBuffer buffer, int offset) {
        buffer.putBool(offset + SUCCESS_OFFSET, object.isSuccess());
        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    public int getAlignment(int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode(RegisterNodeResponse object, MutableBuffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        final int SUCCESS_OFFSET = fieldsOffset; fieldsOffset += 1;
        final int ROOT_BLOCK_SIZE = fieldsOffset;

        // No byte order is passed because the value is a single byte.
        buffer.putBool(offset + SUCCESS_OFFSET, object.isSuccess());

        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
