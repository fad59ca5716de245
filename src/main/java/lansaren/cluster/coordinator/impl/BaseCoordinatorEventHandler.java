/*
 * Default handler for coordinator events: every event callback throws UnexpectedEventForState
 * naming the event, so a subclass overrides only the events it accepts and any other event fails
 * loudly. checkTimeout instead returns false, meaning no timeout fired.
 */
package lansaren.cluster.coordinator.impl;

import lansaren.cluster.coordinator.intf.CoordinatorEventHandler;
import lansaren.cluster.coordinator.intf.UnexpectedEventForState;

public class BaseCoordinatorEventHandler implements CoordinatorEventHandler {
    public BaseCoordinatorEventHandler() {
    }

    @Override
    public void onRegisterNodeRequest(long groupId, long nodeId, long journalPosition) {
        // The event name in the exception shows which event reached a handler that does not accept
        // it.
        throw new UnexpectedEventForState("RegisterNodeRequest");
    }

    @Override
    public void onServerIsReadyEvent() {
        throw new UnexpectedEventForState("ServerIsReadyEvent");
    }

    @Override
    public void onConnectedToFollowerEvent() {
        throw new UnexpectedEventForState("ConnectedToFollowerEvent");
    }

    @Override
    public void onLostConnectionToFollowerEvent() {
        throw new UnexpectedEventForState("LostConnectionToFollowerEvent");
    }

    @Override
    public void onConnectedToLeaderEvent() {
        throw new UnexpectedEventForState("ConnectedToLeaderEvent");
    }

    @Override
    public void onLostConnectionToLeaderEvent() {
        throw new UnexpectedEventForState("LostConnectionToLeaderEvent");
    }

    @Override
    public void onShutdownRequest() {
        throw new UnexpectedEventForState("ShutdownRequest");
    }

    @Override
    public void onCoordinatorConnectionLost() {
        throw new UnexpectedEventForState("CoordinatorConnectionLost");
    }

    @Override
    public void onCoordinatorConnectionRestored() {
        throw new UnexpectedEventForState("CoordinatorConnectionRestored");
    }

    /**
     * Unlike the event callbacks this does not throw, so a handler without timers can be polled on
     * every loop pass; false means nothing expired.
     */
    @Override
    public boolean checkTimeout() {
        //no timeouts by default
        return false;
    }
}
