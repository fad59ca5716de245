/*
 * Role-change event with a required ServerRole and an int term, each with a has-method. Message
 * type 4 ties it to its encoder and decoder.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface SetServerRoleEvent extends Loggable, Copyable {

    short MESSAGE_TYPE = 4;

    @Required
    ServerRole getServerRole();
    boolean hasServerRole();

    @Required
    int getTerm();
    boolean hasTerm();

    @Override
    SetServerRoleEvent copy();
}
