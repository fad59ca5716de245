package lansaren.cluster.coordinator.intf;

import lansaren.anvil.util.annotation.Alphanumeric;

/**
 * Interface for methods expected to be called from replicator.
 */
public interface ReplicatorMessageHandler {

    /**
     * Called on {@link lansaren.cluster.coordinator.message.RegisterNodeRequest} arrival.
     */
    void onRegisterNodeRequest(@Alphanumeric long coordinatedGroupId, @Alphanumeric long nodeId, long journalPosition);

    /**
     * Called on {@link lansaren.cluster.coordinator.message.ServerIsReadyEvent} arrival.
     */
    void onServerIsReadyEvent();

    /**
     * Called on {@link lansaren.cluster.coordinator.message.ConnectedToFollowerEvent} arrival.
     */
    void onConnectedToFollowerEvent();

    /**
     * Called on {@link lansaren.cluster.coordinator.message.LostConnectionToFollowerEvent} arrival.
     */
    void onLostConnectionToFollowerEvent();

    /**
     * Called on {@link lansaren.cluster.coordinator.message.ConnectedToLeaderEvent} arrival.
     */
    void onConnectedToLeaderEvent();

    /**
     * Called on {@link lansaren.cluster.coordinator.message.LostConnectionToLeaderEvent} arrival.
     */
    void onLostConnectionToLeaderEvent();

    /**
     * Called on {@link lansaren.cluster.coordinator.message.CoordinatorShutdownRequest} arrival.
     */
    void onShutdownRequest();

}
