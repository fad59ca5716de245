/*
 * Encodes a lost-connection-to-follower event as a bodiless message of its declared type. Size and
 * both encode variants add the zero root block size to the offset and write no bytes, so neither
 * the event's contents nor the version affect the result.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;

public final class LostConnectionToFollowerEventEncoder extends MonoEncoder<LostConnectionToFollowerEvent> {

    /**
     * Stateless singleton reached through INSTANCE, because the private constructor blocks other
     * instances.
     */
    public static final LostConnectionToFollowerEventEncoder INSTANCE = new LostConnectionToFollowerEventEncoder();

    public static final int ALIGNMENT = 1;
    public static final int ROOT_BLOCK_SIZE = 0;

    private LostConnectionToFollowerEventEncoder() {
        super(LostConnectionToFollowerEvent.MESSAGE_TYPE);
    }

    @Override
    public int size(
            LostConnectionToFollowerEvent object,
            int offset
    ) {
        // An empty body keeps the size equal to the starting offset.
        return offset + ROOT_BLOCK_SIZE;
    }

    @Override
    public int encode(
            LostConnectionToFollowerEvent object,
            MutableBuffer buffer,
            int offset
    ) {
        int resultingOffset = offset;
        resultingOffset += ROOT_BLOCK_SIZE;

        return resultingOffset;
    }

    public int getAlignment(int version) {
        return ALIGNMENT;
    }

    @Override
    public int encode(
            LostConnectionToFollowerEvent object,
            MutableBuffer buffer,
            int offset,
            int version
    ) {
        int resultingOffset = offset;
        int fieldsOffset = 0;

        resultingOffset += ROOT_BLOCK_SIZE;

        return resultingOffset;
    }
}
