package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

/**
 * <p>
 * Event indicating that {@link CoordinatorShutdownRequest} shutdown successfully done.
 * </p>
 * <p>
 * Must send this event before close.
 * </p>
 */
public interface CoordinatorShutdownCompleteEvent extends Loggable, Copyable {

// ------------------
// Message type
// ------------------

    public static final short MESSAGE_TYPE = 12;

// ------------------
// Any inherited methods relevant for all messages (top level only)
// ------------------
    @Override public CoordinatorShutdownCompleteEvent copy();
}
