/*
 * Stands in for a real coordinator client without contacting any service. The role string is fixed
 * at construction, and determineServerRole maps it to a ServerRole. registerNode only logs and
 * records the ids it is given, then reports success. Both leadership attempts always return
 * SUCCESS, leaveCluster and close do nothing, and processTimers always returns false, so results
 * never change over time.
 */
package lansaren.cluster.coordinator.impl.mock;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.cluster.coordinator.intf.AttemptResult;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.coordinator.message.ServerRole;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public class MockCoordinatorClient implements CoordinatorClient {

    private static final Log LOG = LogFactory.getLog(MockCoordinatorClient.class);

    /**
     * Naming the system property that createFromSystemProperty reads.
     */
    public static final String ROLE_SYS_PROP_NAME = "CoordinatorStubRole";

    private final String initialServerRole;

    /**
     * Holds Long.MIN_VALUE until registerNode stores the caller's group id.
     */
    @Alphanumeric
    private long groupId = Long.MIN_VALUE;

    @Alphanumeric
    private long nodeId = Long.MIN_VALUE;

    public MockCoordinatorClient(String initialServerRole) {
        // Uppercasing lets "leader" or "Leader" match the switch cases. A null role throws
        // NullPointerException here, at construction rather than later.
        this.initialServerRole = initialServerRole.toUpperCase();
    }

    public static CoordinatorClient createLeader() {
        return new MockCoordinatorClient("LEADER");
    }

    public static CoordinatorClient createFollower() {
        return new MockCoordinatorClient("FOLLOWER");
    }

    public static CoordinatorClient createStandalone() {
        // "STANDALONE" has no case in determineServerRole, so this client reports
        // ServerRole.INVALID.
        return new MockCoordinatorClient("STANDALONE");
    }

    public static CoordinatorClient createFromSystemProperty() {
        // If the property is unset, the role defaults to LEADER.
        return new MockCoordinatorClient(System.getProperty(ROLE_SYS_PROP_NAME, "LEADER"));
    }

    @Override
    public boolean registerNode(long groupId, long nodeId, long journalPosition) {
        LOG.info(">registerNode (%s, %s, journal position: %s").withAlphanumeric(groupId)
                .withAlphanumeric(nodeId).with(journalPosition);

        this.groupId = groupId;
        this.nodeId = nodeId;
        return true;
    }

    @Override
    public ServerRole determineServerRole(long journalPosition) {
        // The journal position is ignored. Any role other than LEADER or FOLLOWER, such as
        // STANDALONE or a misspelling, falls to INVALID.
        switch (initialServerRole) {
            case "LEADER":
                return ServerRole.LEADER;
            case "FOLLOWER":
                return ServerRole.FOLLOWER;
            default:
                return ServerRole.INVALID;
        }
    }

    @Override
    public AttemptResult attemptToBecomeLeaderFromFollower() {
        return AttemptResult.SUCCESS;
    }

    @Override
    public AttemptResult attemptToBecomeStandaloneLeader() {
        return AttemptResult.SUCCESS;
    }

    @Override
    public void leaveCluster() {

        //Not need to do anything in stub

    }

    @Override
    public void close() {
        //Not need to do anything in stub
    }

    @Override
    public boolean processTimers() {
        return false;
    }
}
