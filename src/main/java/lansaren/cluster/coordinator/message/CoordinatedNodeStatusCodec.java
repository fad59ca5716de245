/*
 * Maps CoordinatedNodeStatus to a byte and back, reserving -1 for null.
 */
package lansaren.cluster.coordinator.message;

public final class CoordinatedNodeStatusCodec {

    private static final byte NULL = -1;

    private static final CoordinatedNodeStatus[] TABLE = CoordinatedNodeStatus.values();

    /**
     * Encodes nullable object.
     */
    public static byte encode(CoordinatedNodeStatus value) {
        // Uses the ordinal, so ordinal 2 encodes as 2 and decodes via TABLE[2]; reordering the
        // constants changes what stored bytes mean.
        return value == null ? NULL : (byte) value.ordinal();
    }

    /**
     * Decodes nullable object.
     */
    public static CoordinatedNodeStatus decode(byte value) {
        return value == NULL ? null : TABLE[value];
    }
}
