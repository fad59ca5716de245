package lansaren.cluster.coordinator.intf;

/**
 * Interface for basic message receiving method.
 */
public interface ReplicatorMessageReceiver {
    /**
     * Reads all messages from ring buffer and calls {@link ReplicatorMessageHandler} callback methods.
     *
     * @return number of incoming events handled.
     */
    int receive();
}
