/*
 * Event type with a fixed message-type code; copy returns this same type.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

public interface InvalidStateEvent extends Loggable, Copyable {

    short MESSAGE_TYPE = 11;

    @Override
    InvalidStateEvent copy();
}
