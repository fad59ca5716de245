/*
 * Roles a server can hold; ServerRoleCodec uses their ordinals as byte codes.
 */
package lansaren.cluster.coordinator.message;

public enum ServerRole {
    INVALID,
    LEADER,
    FOLLOWER;
}
