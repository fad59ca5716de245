/*
 * Decodes the field-less ready event. Nothing is read from the buffer and the target object is
 * left untouched. Both decode methods return the input offset unchanged because ROOT_BLOCK_SIZE is
 * 0. Only the message type given to the base class tells this event apart from others.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class ServerIsReadyEventDecoder extends MonoDecoder<MutableServerIsReadyEvent> {

    public ServerIsReadyEventDecoder() {
        this(new MutableServerIsReadyEvent());
    }

    public ServerIsReadyEventDecoder(MutableServerIsReadyEvent object) {
        super(ServerIsReadyEvent.MESSAGE_TYPE, object);
    }

    @Override
    public MutableServerIsReadyEvent newObject() {
        return new MutableServerIsReadyEvent();
    }

    @Override
    public int decode(MutableServerIsReadyEvent object, Buffer buffer, int offset) {
        // The block has zero size, so offset 12 returns 12.
        int resultingOffset = offset + ServerIsReadyEventEncoder.ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    public int getAlignment(int journalVersion) {
        return ServerIsReadyEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableServerIsReadyEvent object, Buffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // No fields are added, so the running sum stays at 0.
        final int ROOT_BLOCK_SIZE = fieldsOffset;


        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
