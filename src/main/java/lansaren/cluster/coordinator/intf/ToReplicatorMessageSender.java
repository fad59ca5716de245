/*
 * Outbound calls to the replicator: a registration verdict, a server role with its term id, and
 * start, invalid-state and shutdown-complete events.
 */
package lansaren.cluster.coordinator.intf;

import lansaren.cluster.coordinator.message.ServerRole;

/**
 * Interface for sending messages to replicator.
 */
public interface ToReplicatorMessageSender {
    void sendRegisterNodeResponse(boolean accepted);

    void sendSetServerRoleEvent(ServerRole role, int termId);

    void sendStartOperation();

    void sendInvalidStateEvent();

    void sendShutdownCompleteEvent();
}
