/*
 * Field-less operation-start message tagged as message type 6, with no accessors beyond copy.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.gflog.Loggable;

public interface StartOperation extends Loggable, Copyable {

    short MESSAGE_TYPE = 6;

    @Override
    StartOperation copy();
}
