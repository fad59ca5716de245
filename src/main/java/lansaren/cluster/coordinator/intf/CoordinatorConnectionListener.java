package lansaren.cluster.coordinator.intf;

public interface CoordinatorConnectionListener {
    /**
     * Called when connection to coordinator lost.
     */
    default void onCoordinatorConnectionLost() {
        throw UnexpectedEventForState.INSTANCE;
    }

    /**
     * Called when connection to coordinator restored. Server that have been leader when connection lost should reenter leader race.
     */
    default void onCoordinatorConnectionRestored() {
        throw UnexpectedEventForState.INSTANCE;
    }
}
