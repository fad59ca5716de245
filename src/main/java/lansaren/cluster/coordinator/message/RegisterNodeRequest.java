/*
 * Describes the registration request, which carries three required longs, each with a has-method
 * beside its getter. MESSAGE_TYPE ties it to its encoder and decoder.
 */
package lansaren.cluster.coordinator.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

public interface RegisterNodeRequest extends Loggable, Copyable {

    /**
     * Type tag 1, passed to the base-class constructor of both codecs for this message.
     */
    short MESSAGE_TYPE = 1;

    /**
     *  Cluster group ID for which node is registering.
     */
    @Required
    @Alphanumeric
    long getGroupId();
    boolean hasGroupId();

    /**
     *  Cluster node ID.
     */
    @Required
    @Alphanumeric
    long getNodeId();
    boolean hasNodeId();

    @Required
    long getInitialJournalPosition();
    boolean hasInitialJournalPosition();

    @Override
    RegisterNodeRequest copy();
}
