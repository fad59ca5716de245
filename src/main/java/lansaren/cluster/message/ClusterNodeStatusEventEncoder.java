/*
 * Writes a ClusterNodeStatusEvent as a fixed 20-byte block, with groupId and leaderNodeId as longs
 * at offsets 0 and 8 and term as an int at 16, in the byte order inherited from MonoEncoder.
 */
package lansaren.cluster.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class ClusterNodeStatusEventEncoder extends MonoEncoder<ClusterNodeStatusEvent> {

    /**
     * The constructor is private, so this shared instance is the only encoder.
     */
    public static final ClusterNodeStatusEventEncoder INSTANCE = new ClusterNodeStatusEventEncoder();

    public static final int GROUP_ID_OFFSET = 0;
    public static final int LEADER_NODE_ID_OFFSET = 8;
    public static final int TERM_OFFSET = 16;
    /**
     * 16 bytes for the two longs plus 4 for the int.
     */
    public static final int ROOT_BLOCK_SIZE = 20;
    public static final int ALIGNMENT = 8;

    private ClusterNodeStatusEventEncoder() {
        super(ClusterNodeStatusEvent.MESSAGE_TYPE);
    }

    @Override
    public int size(ClusterNodeStatusEvent object, int offset) {
        return offset + ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode(ClusterNodeStatusEvent object, MutableBuffer buffer, int offset) {
        buffer.putLong(offset + GROUP_ID_OFFSET, object.getGroupId(), BYTE_ORDER);
        buffer.putLong(offset + LEADER_NODE_ID_OFFSET, object.getLeaderNodeId(), BYTE_ORDER);
        buffer.putInt(offset + TERM_OFFSET, object.getTerm(), BYTE_ORDER);
        return offset + ROOT_BLOCK_SIZE;
    }

    public int getAlignment(int version) {
        return ALIGNMENT;
    }

    @Override
    public int encode(ClusterNodeStatusEvent object, MutableBuffer buffer, int offset, int version) {
        return encode(object, buffer, offset);
    }
}
