/*
 * Maps a ServerRole to one byte by its ordinal, with -1 for null, and maps it back by indexing the
 * values table.
 */
package lansaren.cluster.coordinator.message;

public final class ServerRoleCodec {

    private static final byte NULL = (byte) -1;
    private static final ServerRole[] TABLE = ServerRole.values();

    public static byte encode(ServerRole value) {
        return value == null ? NULL : (byte) value.ordinal();
    }

    public static ServerRole decode(byte value) {
        return value == NULL ? null : TABLE[value];
    }
}
