/*
 * Reads a ClusterNodeStatusEvent from a buffer into a reusable mutable object, using the field
 * offsets, byte order and block size that ClusterNodeStatusEventEncoder defines, so both sides
 * share one layout.
 */
package lansaren.cluster.message;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.MonoDecoder;

public final class ClusterNodeStatusEventDecoder extends MonoDecoder<MutableClusterNodeStatusEvent> {

    /**
     * Creates its own target object.
     */
    public ClusterNodeStatusEventDecoder() {
        this(new MutableClusterNodeStatusEvent());
    }

    public ClusterNodeStatusEventDecoder(MutableClusterNodeStatusEvent object) {
        super(ClusterNodeStatusEvent.MESSAGE_TYPE, object);
    }

    @Override
    public MutableClusterNodeStatusEvent newObject() {
        return new MutableClusterNodeStatusEvent();
    }

    @Override
    public int decode(MutableClusterNodeStatusEvent object, Buffer buffer, int offset) {
        object.setGroupId(buffer.getLong(offset + ClusterNodeStatusEventEncoder.GROUP_ID_OFFSET, ClusterNodeStatusEventEncoder.BYTE_ORDER));
        object.setLeaderNodeId(buffer.getLong(offset + ClusterNodeStatusEventEncoder.LEADER_NODE_ID_OFFSET, ClusterNodeStatusEventEncoder.BYTE_ORDER));
        object.setTerm(buffer.getInt(offset + ClusterNodeStatusEventEncoder.TERM_OFFSET, ClusterNodeStatusEventEncoder.BYTE_ORDER));
        return offset + ClusterNodeStatusEventEncoder.ROOT_BLOCK_SIZE;
    }

    /**
     * The alignment is 8 whatever the version.
     */
    public int getAlignment(int version) {
        return ClusterNodeStatusEventEncoder.ALIGNMENT;
    }

    @Override
    public int decode(MutableClusterNodeStatusEvent object, Buffer buffer, int offset, int version) {
        return decode(object, buffer, offset);
    }
}
