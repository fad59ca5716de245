/*
 * Unchecked exception; the shared INSTANCE carries no message, while the string constructor
 * records the event text.
 */
package lansaren.cluster.coordinator.intf;

public class UnexpectedEventForState extends RuntimeException {
    public static final UnexpectedEventForState INSTANCE = new UnexpectedEventForState();

    public UnexpectedEventForState() {
    }

    public UnexpectedEventForState(String event) {
        super(event);
    }
}
