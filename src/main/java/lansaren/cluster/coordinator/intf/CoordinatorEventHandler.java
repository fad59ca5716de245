package lansaren.cluster.coordinator.intf;

/**
 * Group of event methods for state machine.
 */
public interface CoordinatorEventHandler extends ReplicatorMessageHandler, CoordinatorConnectionListener, TimeoutChecker {
}
