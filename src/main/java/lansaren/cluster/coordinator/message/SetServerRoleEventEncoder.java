/*
 * Writes a role-change event as a 5-byte block through the shared INSTANCE. The term goes as an
 * int at offset 0 in BYTE_ORDER, then the role as one byte from ServerRoleCodec at offset 4.
 * SetServerRoleEventDecoder reads these offset constants, so both sides stay in step. size and
 * both encode methods return the end offset.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class SetServerRoleEventEncoder extends MonoEncoder<SetServerRoleEvent> {

    public static final SetServerRoleEventEncoder INSTANCE = new SetServerRoleEventEncoder();

    public static final int TERM_OFFSET = 0;
    public static final int SERVER_ROLE_OFFSET = 4;
    /**
     * Block size 5 is the 4-byte term plus the 1-byte role, and it is not rounded up to ALIGNMENT.
     */
    public static final int ROOT_BLOCK_SIZE = 5;
    public static final int ALIGNMENT = 4;

    private SetServerRoleEventEncoder() {
        super(SetServerRoleEvent.MESSAGE_TYPE);
    }

    @Override
    public int size(SetServerRoleEvent object, int offset) {
        // Example: offset 8 gives 13.
        return offset + ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode(SetServerRoleEvent object, MutableBuffer buffer, int offset) {
        buffer.putInt(offset + TERM_OFFSET, object.getTerm(), BYTE_ORDER);
        // The enum is narrowed to one byte by ServerRoleCodec, so no byte order applies.
        buffer.putByte(offset + SERVER_ROLE_OFFSET, ServerRoleCodec.encode(object.getServerRole()));
        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    public int getAlignment(int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode(SetServerRoleEvent object, MutableBuffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // These local offsets repeat the class constants 0, 4 and 5, and journalVersion does not
        // change them.
        final int TERM_OFFSET = fieldsOffset; fieldsOffset += 4;
        final int SERVER_ROLE_OFFSET = fieldsOffset; fieldsOffset += 1;
        final int ROOT_BLOCK_SIZE = fieldsOffset;

        buffer.putInt(offset + TERM_OFFSET, object.getTerm(), BYTE_ORDER);
        buffer.putByte(offset + SERVER_ROLE_OFFSET, ServerRoleCodec.encode(object.getServerRole()));

        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
