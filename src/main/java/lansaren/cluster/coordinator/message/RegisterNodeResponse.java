/*
 * Registration reply that carries one required success flag and is tagged as message type 2 for
 * its encoder and decoder.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface RegisterNodeResponse extends Loggable, Copyable {

    short MESSAGE_TYPE = 2;

    @Required
    boolean isSuccess();

    @Override
    RegisterNodeResponse copy();
}
