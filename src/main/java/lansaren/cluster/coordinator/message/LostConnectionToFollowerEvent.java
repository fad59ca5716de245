/*
 * Event type carrying a fixed message-type code; copy is narrowed to return this type.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

public interface LostConnectionToFollowerEvent extends Loggable, Copyable {

    short MESSAGE_TYPE = 7;

    @Override
    LostConnectionToFollowerEvent copy();
}
