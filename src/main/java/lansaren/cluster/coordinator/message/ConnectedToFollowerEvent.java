package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

/**
 * <p>
 * Notification about any follower connected.
 * </p>
 */
public interface ConnectedToFollowerEvent extends Loggable, Copyable {

// ------------------
// Message type
// ------------------

    public static final short MESSAGE_TYPE = 5;

// ------------------
// Any inherited methods relevant for all messages (top level only)
// ------------------
    @Override public ConnectedToFollowerEvent copy();
}
