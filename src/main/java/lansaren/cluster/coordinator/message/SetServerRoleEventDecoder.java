/*
 * Reads a role-change event into a reusable MutableSetServerRoleEvent using the layout from
 * SetServerRoleEventEncoder. A 4-byte term sits at offset 0 in BYTE_ORDER, then one byte at offset
 * 4 that ServerRoleCodec turns into a ServerRole. Each decode returns the offset five bytes
 * further on. The versioned one recomputes the same offsets and ignores journalVersion.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class SetServerRoleEventDecoder extends MonoDecoder<MutableSetServerRoleEvent> {

    public SetServerRoleEventDecoder() {
        this(new MutableSetServerRoleEvent());
    }

    public SetServerRoleEventDecoder(MutableSetServerRoleEvent object) {
        super(SetServerRoleEvent.MESSAGE_TYPE, object);
    }

    @Override
    public MutableSetServerRoleEvent newObject() {
        return new MutableSetServerRoleEvent();
    }

    @Override
    public int decode(MutableSetServerRoleEvent object, Buffer buffer, int offset) {
        object.setTerm(buffer.getInt(offset + SetServerRoleEventEncoder.TERM_OFFSET, SetServerRoleEventEncoder.BYTE_ORDER));
        // The role travels as a single byte that ServerRoleCodec maps back to the enum. The byte
        // values must match what ServerRoleCodec.encode produced on the writing side.
        object.setServerRole(ServerRoleCodec.decode(buffer.getByte(offset + SetServerRoleEventEncoder.SERVER_ROLE_OFFSET)));
        // Example: offset 8 returns 13, which is not rounded up to the 4-byte alignment.
        int resultingOffset = offset + SetServerRoleEventEncoder.ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    public int getAlignment(int journalVersion) {
        return SetServerRoleEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableSetServerRoleEvent object, Buffer buffer, int offset, int journalVersion) {
        int fieldsOffset = 0;
        // Term gets 4 bytes and role 1, giving a block size of 5.
        final int TERM_OFFSET = fieldsOffset; fieldsOffset += 4;
        final int SERVER_ROLE_OFFSET = fieldsOffset; fieldsOffset += 1;
        final int ROOT_BLOCK_SIZE = fieldsOffset;

        object.setTerm(buffer.getInt(offset + TERM_OFFSET, SetServerRoleEventEncoder.BYTE_ORDER));
        object.setServerRole(ServerRoleCodec.decode(buffer.getByte(offset + SERVER_ROLE_OFFSET)));

        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
