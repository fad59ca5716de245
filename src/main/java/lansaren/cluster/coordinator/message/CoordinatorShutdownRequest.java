package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

/**
 * <p>
 * Message indicating that coordinator should be shutdown.
 * </p>
 * <p>
 * Not successful state transition - indicates any system errors.
 * Will be sent on replicator close.
 * </p>
 */
public interface CoordinatorShutdownRequest extends Loggable, Copyable {

// ------------------
// Message type
// ------------------

    public static final short MESSAGE_TYPE = 12;

// ------------------
// Any inherited methods relevant for all messages (top level only)
// ------------------
    @Override public CoordinatorShutdownRequest copy();
}
