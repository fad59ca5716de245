/*
 * Field-less ready signal, identified only by message type 3.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

public interface ServerIsReadyEvent extends Loggable, Copyable {

    short MESSAGE_TYPE = 3;

    @Override
    ServerIsReadyEvent copy();
}
