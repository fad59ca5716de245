package lansaren.cluster.replicator;

/**
 * Indicates actions allowed for the Replicator node based on the current state.
 */
public class AppendIndicator {
    /**
     * Indicates that journal append operations are forbidden
     */
    public static final int FORBIDDEN = 0;

    /**
     * Indicates that journal append operations are allowed
     */
    public static final int ALLOWED = 1;
}
