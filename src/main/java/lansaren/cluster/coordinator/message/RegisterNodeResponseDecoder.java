/*
 * Reads a registration reply into a reusable MutableRegisterNodeResponse. It reads one boolean at
 * offset 0 through getBool, taking the offset and size from RegisterNodeResponseEncoder. Both
 * decode methods return the offset just past that single byte. The versioned one recomputes the
 * layout locally without using journalVersion.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class RegisterNodeResponseDecoder extends MonoDecoder<MutableRegisterNodeResponse> {

    public RegisterNodeResponseDecoder() {
        this(new MutableRegisterNodeResponse());
    }

    public RegisterNodeResponseDecoder(MutableRegisterNodeResponse object) {
        super(RegisterNodeResponse.MESSAGE_TYPE, object);
    }

    @Override
    public MutableRegisterNodeResponse newObject() {
        return new MutableRegisterNodeResponse();
    }

    @Override
    public int decode(MutableRegisterNodeResponse object, Buffer buffer, int offset) {
        object.setSuccess(buffer.getBool(offset + RegisterNodeResponseEncoder.SUCCESS_OFFSET));
        // Example: offset 10 returns 11.
        int resultingOffset = offset + RegisterNodeResponseEncoder.ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    public int getAlignment(int journalVersion) {
        return RegisterNodeResponseEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableRegisterNodeResponse object, Buffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // One byte for the flag makes ROOT_BLOCK_SIZE 1, the same as the encoder constant.
        final int SUCCESS_OFFSET = fieldsOffset; fieldsOffset += 1;
        final int ROOT_BLOCK_SIZE = fieldsOffset;

        object.setSuccess(buffer.getBool(offset + SUCCESS_OFFSET));

        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
