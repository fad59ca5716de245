/*
 * Callback contract through which coordinator messages are delivered, one method per message type:
 * registration responses and server-role events.
 */
package lansaren.cluster.replicator;

import lansaren.cluster.coordinator.message.RegisterNodeResponse;
import lansaren.cluster.coordinator.message.SetServerRoleEvent;

/**
 * Callback for cluster coordinator messages.
 */
interface CoordinatorMessageHandler {

    void onRegisterNodeResponse(RegisterNodeResponse message);

    void onSetServerRoleEvent(SetServerRoleEvent message);

}
