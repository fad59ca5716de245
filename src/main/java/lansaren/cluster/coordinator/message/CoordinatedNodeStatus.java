package lansaren.cluster.coordinator.message;

/**

 * <p>
 * This type is used to indicate last known status of coordinated node.
 * Status can be provided by ZooKeeper on server registration.
 * </p>
 */
public enum CoordinatedNodeStatus {

    /**
     * Shared ZooKeeper is not used.
     * Node should immediate bootstrap to any choosen role.
     */
    BOOTSTRAP,

    /**
     * Shared ZooKeeper status cannot be determined.
     */
    UNKNOWN,

    /**
     * ZooKeeper status indicates an invalid cluster configuration.
     * For example, two leaders.
     */
    INVALID,

    /**
     * ZooKeeper status indicates a leader node with at least one follower.
     */
    LEADER_WITH_FOLLOWER,

    /**
     * ZooKeeper status indicates a leader node with no followers.
     */
    LEADER_WITHOUT_FOLLOWER,

    /**
     * ZooKeeper status indicates a follower node with leader.
     */
    FOLLOWER_WITH_LEADER,
}
