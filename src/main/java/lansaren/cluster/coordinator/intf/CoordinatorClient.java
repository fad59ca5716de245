package lansaren.cluster.coordinator.intf;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.cluster.coordinator.message.ServerRole;

import javax.annotation.Nonnull;

public interface CoordinatorClient {
    /**
     * Register server node in cluster.
     * @param groupId id of cluster and group of ZooKeeper nodes.
     * @param nodeId id of coordinated node.
     * @param journalPosition current journal position on node.
     * @return true if server node was registered.
     * @throws IllegalStateException if method is called after successful registration or after failed registration.
     */
    boolean registerNode(@Alphanumeric long groupId, @Alphanumeric long nodeId, long journalPosition);

    default boolean registerNode(String groupId, String nodeId, long journalPosition) {
        return registerNode(
            AlphanumericCodec.encode(groupId),
            AlphanumericCodec.encode(nodeId),
            journalPosition);
    }

    /**
     * Determines node's role in the cluster (LEADER/FOLLOWER). After first successful call of this method, any other
     * calls will throw {@link IllegalStateException}.
     *
     * @param journalPosition current journal position on node.
     * @return server node role in the cluster.
     * @throws RuntimeException if any unexpected problems occur during role determining.
     * @throws IllegalStateException if method is called after successful registration.
     */
    @Nonnull
    ServerRole determineServerRole(long journalPosition);

    @Nonnull
    AttemptResult attemptToBecomeLeaderFromFollower();

    @Nonnull
    AttemptResult attemptToBecomeStandaloneLeader();

    /**
     * Forced cluster leave, called from leader. Deletes all information about leader, prepares cluster to elect new one.
     * After such deletion of information, coordinator client throws exception for each method call, except close().
     * @throws IllegalStateException if this method called from coordinator node with FOLLOWER role.
     */
    void leaveCluster();

    /**
     * Closes client instance. This method expected to be successfully called in case of shutdown event process.
     */
    void close();

    /**
     * Checks timeouts.
     *
     * @return true if any event has been processed.
     */
    boolean processTimers();
}
