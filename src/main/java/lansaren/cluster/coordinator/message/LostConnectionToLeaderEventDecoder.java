/*
 * Decodes a lost-connection-to-leader event that carries no fields. The MonoDecoder base holds the
 * message type and a target MutableLostConnectionToLeaderEvent. Each decode call returns the given
 * offset after adding the zero-byte root block from LostConnectionToLeaderEventEncoder, reading
 * nothing from the buffer.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class LostConnectionToLeaderEventDecoder extends MonoDecoder<MutableLostConnectionToLeaderEvent> {

    public LostConnectionToLeaderEventDecoder() {
        this(new MutableLostConnectionToLeaderEvent());
    }

    public LostConnectionToLeaderEventDecoder(MutableLostConnectionToLeaderEvent object) {
        // The passed object becomes the base class's decode target, and the no-argument form
        // creates one.
        super(LostConnectionToLeaderEvent.MESSAGE_TYPE, object);
    }

    @Override
    public MutableLostConnectionToLeaderEvent newObject() {
        return new MutableLostConnectionToLeaderEvent();
    }

    @Override
    public int decode(
            MutableLostConnectionToLeaderEvent object,
            Buffer buffer,
            int offset
    ) {
        int resultingOffset = offset;
        resultingOffset += LostConnectionToLeaderEventEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        // Alignment comes from the encoder so both sides use the same value, 1.
        return LostConnectionToLeaderEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode(
            MutableLostConnectionToLeaderEvent object,
            Buffer buffer,
            int offset,
            int version
    ) {
        int resultingOffset = offset;
        int fieldsOffset = 0;

        resultingOffset += LostConnectionToLeaderEventEncoder.ROOT_BLOCK_SIZE;

        return resultingOffset;
    }
}
