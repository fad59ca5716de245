/*
 * Decodes an invalid-state event whose body is empty. The decoder is built around a
 * MutableInvalidStateEvent and reads its root block size and alignment from
 * InvalidStateEventEncoder, so both sides agree on the layout. Both decode variants return the
 * starting offset without reading the buffer or changing the object.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class InvalidStateEventDecoder extends MonoDecoder<MutableInvalidStateEvent> {

    public InvalidStateEventDecoder() {
        // The no-argument constructor supplies a fresh event object as the decode target.
        this(new MutableInvalidStateEvent());
    }

    public InvalidStateEventDecoder(MutableInvalidStateEvent object) {
        super(InvalidStateEvent.MESSAGE_TYPE, object);
    }

    @Override
    public MutableInvalidStateEvent newObject() {
        return new MutableInvalidStateEvent();
    }

    @Override
    public int decode(
            MutableInvalidStateEvent object,
            Buffer buffer,
            int offset
    ) {
        int resultingOffset = offset;
        resultingOffset += InvalidStateEventEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return InvalidStateEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode(
            MutableInvalidStateEvent object,
            Buffer buffer,
            int offset,
            int version
    ) {
        int resultingOffset = offset;
        int fieldsOffset = 0;

        resultingOffset += InvalidStateEventEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }
}
