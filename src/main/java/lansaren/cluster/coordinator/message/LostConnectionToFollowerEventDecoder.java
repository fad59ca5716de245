/*
 * Decodes a lost-connection-to-follower event, which has no body fields. Both decode variants move
 * the offset past a zero-byte root block taken from LostConnectionToFollowerEventEncoder, so the
 * returned offset equals the input and the mutable event is left as it was.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class LostConnectionToFollowerEventDecoder extends MonoDecoder<MutableLostConnectionToFollowerEvent> {

    public LostConnectionToFollowerEventDecoder() {
        this(new MutableLostConnectionToFollowerEvent());
    }

    public LostConnectionToFollowerEventDecoder(MutableLostConnectionToFollowerEvent object) {
        super(LostConnectionToFollowerEvent.MESSAGE_TYPE, object);
    }

    @Override
    public MutableLostConnectionToFollowerEvent newObject() {
        // Returns a new empty event on each call, separate from the object given to the
        // constructor.
        return new MutableLostConnectionToFollowerEvent();
    }

    @Override
    public int decode(
            MutableLostConnectionToFollowerEvent object,
            Buffer buffer,
            int offset
    ) {
        int resultingOffset = offset;
        resultingOffset += LostConnectionToFollowerEventEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return LostConnectionToFollowerEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode(
            MutableLostConnectionToFollowerEvent object,
            Buffer buffer,
            int offset,
            int version
    ) {
        int resultingOffset = offset;
        int fieldsOffset = 0;

        // With a root block of 0, decoding at offset 24 returns 24 for any version.
        resultingOffset += LostConnectionToFollowerEventEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }
}
