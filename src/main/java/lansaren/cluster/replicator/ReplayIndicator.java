package lansaren.cluster.replicator;

/**
 * Indicates replicator's progression through the replay procedure.
 */
public class ReplayIndicator {
    /**
     * Initial state.
     */
    public static final int INITIAL = 0;

    /**
     * Indicates replay procedure begin.
     */
    public static final int REPLAY_BEGIN = 1;

    /**
     * Indicates replay procedure end.
     */
    public static final int REPLAY_END = 2;

    /**
     * Error during replay procedure.
     */
    public static final int ERROR = 3;
}
