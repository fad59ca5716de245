package lansaren.cluster.message;

import lansaren.anvil.util.Copyable;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.Loggable;

/**
 * Journaled by the leader when it starts to lead: tells each node's service which node is the leader.
 */
public interface ClusterNodeStatusEvent extends Loggable, Copyable {

    /**
     * Type under which this event is journaled.
     */
    short MESSAGE_TYPE = 10;

    @Required
    @Alphanumeric
    long getGroupId();
    boolean hasGroupId();

    @Required
    @Alphanumeric
    long getLeaderNodeId();
    boolean hasLeaderNodeId();

    @Required
    int getTerm();
    boolean hasTerm();

    @Override
    ClusterNodeStatusEvent copy();
}
