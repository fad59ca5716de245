/*
 * Writes a register-node request as a fixed 24-byte block of three longs in BYTE_ORDER. It
 * publishes the offsets that RegisterNodeRequestDecoder reads back. The private constructor leaves
 * INSTANCE as the only instance. size and both encode methods return the end offset rather than a
 * length, and the versioned encode derives the same layout locally.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class RegisterNodeRequestEncoder extends MonoEncoder<RegisterNodeRequest> {

    public static final RegisterNodeRequestEncoder INSTANCE = new RegisterNodeRequestEncoder();

    /**
     * These constants are shared with the decoder, so changing any offset or the block size
     * changes the wire format for both sides.
     */
    public static final int GROUP_ID_OFFSET = 0;
    public static final int INITIAL_JOURNAL_POSITION_OFFSET = 8;
    public static final int NODE_ID_OFFSET = 16;
    public static final int ROOT_BLOCK_SIZE = 24;
    /**
     * Equals the 8-byte width of each long field.
     */
    public static final int ALIGNMENT = 8;

    private RegisterNodeRequestEncoder() {
        super(RegisterNodeRequest.MESSAGE_TYPE);
    }

    @Override
    public int size(RegisterNodeRequest object, int offset) {
        // Returns the end offset, not the byte count: offset 40 gives 64.
        return offset + ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode(RegisterNodeRequest object, MutableBuffer buffer, int offset) {
        buffer.putLong(offset + GROUP_ID_OFFSET, object.getGroupId(), BYTE_ORDER);
        buffer.putLong(offset + INITIAL_JOURNAL_POSITION_OFFSET, object.getInitialJournalPosition(), BYTE_ORDER);
        buffer.putLong(offset + NODE_ID_OFFSET, object.getNodeId(), BYTE_ORDER);
        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    public int getAlignment(int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode(RegisterNodeRequest object, MutableBuffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // The running sum yields the same 0, 8, 16 and 24 as the class constants; journalVersion
        // is not consulted.
        final int GROUP_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int INITIAL_JOURNAL_POSITION_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int NODE_ID_OFFSET = fieldsOffset; fieldsOffset += 8;
        final int ROOT_BLOCK_SIZE = fieldsOffset;

        buffer.putLong(offset + GROUP_ID_OFFSET, object.getGroupId(), BYTE_ORDER);
        buffer.putLong(offset + INITIAL_JOURNAL_POSITION_OFFSET, object.getInitialJournalPosition(), BYTE_ORDER);
        buffer.putLong(offset + NODE_ID_OFFSET, object.getNodeId(), BYTE_ORDER);

        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
