package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

/**
 * <p>
 * Notification about connection restored to leader.
 * </p>
 */
public interface ConnectedToLeaderEvent extends Loggable, Copyable {

// ------------------
// Message type
// ------------------

    public static final short MESSAGE_TYPE = 8;

// ------------------
// Any inherited methods relevant for all messages (top level only)
// ------------------
    @Override public ConnectedToLeaderEvent copy();
}
