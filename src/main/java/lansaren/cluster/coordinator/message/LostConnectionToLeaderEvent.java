/*
 * Event type with its own message-type code, whose copy is declared to return this same interface.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

public interface LostConnectionToLeaderEvent extends Loggable, Copyable {

    short MESSAGE_TYPE = 9;

    @Override
    LostConnectionToLeaderEvent copy();
}
