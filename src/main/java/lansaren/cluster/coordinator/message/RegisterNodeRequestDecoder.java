/*
 * Reads a register-node request from a buffer into a reusable mutable object. It uses the layout
 * constants of RegisterNodeRequestEncoder so that reader and writer agree. Three 8-byte longs sit
 * at offsets 0, 8 and 16, and each decode returns the offset just past them. The versioned decode
 * rebuilds the same offsets locally and does not branch on journalVersion.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class RegisterNodeRequestDecoder extends MonoDecoder<MutableRegisterNodeRequest> {

    public RegisterNodeRequestDecoder() {
        // Supplies a new MutableRegisterNodeRequest to the base class along with message type 1.
        this(new MutableRegisterNodeRequest());
    }

    public RegisterNodeRequestDecoder(MutableRegisterNodeRequest object) {
        super(RegisterNodeRequest.MESSAGE_TYPE, object);
    }

    @Override
    public MutableRegisterNodeRequest newObject() {
        return new MutableRegisterNodeRequest();
    }

    @Override
    public int decode(MutableRegisterNodeRequest object, Buffer buffer, int offset) {
        // Fields are read in wire order, not interface order: group ID at 0, initial journal
        // position at 8, node ID at 16, all in the encoder's BYTE_ORDER.
        object.setGroupId(buffer.getLong(offset + RegisterNodeRequestEncoder.GROUP_ID_OFFSET, RegisterNodeRequestEncoder.BYTE_ORDER));
        object.setInitialJournalPosition(buffer.getLong(offset + RegisterNodeRequestEncoder.INITIAL_JOURNAL_POSITION_OFFSET, RegisterNodeRequestEncoder.BYTE_ORDER));
        object.setNodeId(buffer.getLong(offset + RegisterNodeRequestEncoder.NODE_ID_OFFSET, RegisterNodeRequestEncoder.BYTE_ORDER));
        // The return value is where the next record can start: offset 40 returns 64.
        int resultingOffset = offset + RegisterNodeRequestEncoder.ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    public int getAlignment(int journalVersion) {
        return RegisterNodeRequestEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableRegisterNodeRequest object, Buffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // Each field's offset is the running total before it is bumped by its width. The longs
        // land at 0, 8 and 16, and ROOT_BLOCK_SIZE ends at 24, the same as the encoder constants.
        final int GROUP_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int INITIAL_JOURNAL_POSITION_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int NODE_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int ROOT_BLOCK_SIZE = fieldsOffset;

        object.setGroupId(buffer.getLong(offset + GROUP_ID_OFFSET, RegisterNodeRequestEncoder.BYTE_ORDER));
        object.setInitialJournalPosition(buffer.getLong(offset + INITIAL_JOURNAL_POSITION_OFFSET, RegisterNodeRequestEncoder.BYTE_ORDER));
        object.setNodeId(buffer.getLong(offset + NODE_ID_OFFSET, RegisterNodeRequestEncoder.BYTE_ORDER));

        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
