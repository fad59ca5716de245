/*
 * Encodes the field-less ready event through the shared INSTANCE. No bytes are written. size and
 * both encode methods return the offset they were given, since ROOT_BLOCK_SIZE is 0.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class ServerIsReadyEventEncoder extends MonoEncoder<ServerIsReadyEvent> {

    public static final ServerIsReadyEventEncoder INSTANCE = new ServerIsReadyEventEncoder();

    public static final int ROOT_BLOCK_SIZE = 0;
    /**
     * Alignment is 1 even though the block is empty.
     */
    public static final int ALIGNMENT = 1;

    private ServerIsReadyEventEncoder() {
        super(ServerIsReadyEvent.MESSAGE_TYPE);
    }

    @Override
    public int size(ServerIsReadyEvent object, int offset) {
        // The body has zero length, so the end offset equals the input: offset 12 gives 12.
        return offset + ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode(ServerIsReadyEvent object, MutableBuffer buffer, int offset) {
        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }

    public int getAlignment(int journalVersion) {
        return ALIGNMENT;
    }

    @Override
    public int encode(ServerIsReadyEvent object, MutableBuffer buffer, int offset, int journalVersion) {
        // journalVersion is ignored, and the local running sum stays at 0.
        int fieldsOffset = 0;
        final int ROOT_BLOCK_SIZE = fieldsOffset;


        int resultingOffset = offset + ROOT_BLOCK_SIZE;
        return resultingOffset;
    }
}
