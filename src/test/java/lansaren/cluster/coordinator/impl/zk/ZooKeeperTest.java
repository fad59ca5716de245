/*
 * Tests ZooKeeper coordination against one Curator testing server shared by the whole class: the
 * command-line control tool, leader election through ZkCoordinatorClientImpl in NORMAL,
 * fixed-leader and standalone modes, and createRecursive under a race. Every test uses its own
 * group name, because groups created earlier stay on the server. The cli helper runs the tool's
 * main in-process and returns what it printed, so tests assert on that text.
 */
package lansaren.cluster.coordinator.impl.zk;

import lansaren.cluster.coordinator.impl.zk.clustertool.ClusterControlToolCli;
import lansaren.cluster.coordinator.impl.zk.zookeeper.ZooKeeperUtil;
import lansaren.cluster.coordinator.intf.AttemptResult;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.coordinator.message.ServerRole;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZooKeeperTest {

    /**
     * Started once for the class; groups one test creates are still there for later tests.
     */
    static TestingServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    static String cli(final String... args) {
        // Prepends "-zk" and the connect string, so cli("info", "X") runs as "-zk host:port info
        // X".
        final String[] cliArgs = new String[args.length + 2];
        cliArgs[0] = "-zk";
        cliArgs[1] = server.getConnectString();
        System.arraycopy(args, 0, cliArgs, 2, args.length);

        // System.out is swapped for a capture stream and put back in finally even if main throws;
        // only what goes through System.out is captured.
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
            ClusterControlToolCli.main(cliArgs);
        } finally {
            System.setOut(out);
        }

        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Each call opens its own client session; registration with 0 as third argument has to
     * succeed.
     */
    static CoordinatorClient register(final String group, final String node) throws Exception {
        final CoordinatorClient client = new ZkCoordinatorClientImpl(server.getConnectString());
        assertTrue(client.registerNode(group, node, 0));
        return client;
    }

    @Test
    void cliCreatesUpdatesShowsAndDeletesAGroup() {
        cli("create", "CLI", "-initialLeaderNodeId", "NODE1");
        assertTrue(cli("info", "CLI").contains("initialLeaderNodeId = NODE1"));

        // "fixedleader" on the command line shows as FIXED_LEADER in the info output.
        cli("update", "CLI", "-initialLeaderNodeId", "NODE2", "-mode", "fixedleader", "-expectedJournalPosition", "5",
                "-clusterTermId", "2");
        final String info = cli("info", "CLI");
        assertTrue(info.contains("initialLeaderNodeId = NODE2"), info);
        assertTrue(info.contains("mode = FIXED_LEADER"), info);
        assertTrue(info.contains("expectedJournalPosition = 5"), info);
        assertTrue(info.contains("clusterTermId = 2"), info);

        assertTrue(cli("delete", "CLI").contains("Deleted group at /ember/CLI"));
        assertTrue(cli("info", "CLI").contains("No config found for group CLI"));
    }

    @Test
    void cliRefusesWhatItsChecksRefuse() {
        cli("create", "CHECKS", "-initialLeaderNodeId", "NODE1");

        assertTrue(cli("create", "CHECKS", "-initialLeaderNodeId", "NODE1").contains("already exists"));
        // Lowercase "checks" is refused for its case, with a message about the name instead of a
        // lookup result.
        assertTrue(cli("info", "checks").contains("Invalid group name: checks - it must be uppercase"));
        assertTrue(cli("create", "OTHER", "-initialLeaderNodeId", "node1").contains("Invalid node name: node1"));
        assertTrue(cli("update", "CHECKS", "-mode", "bogus").contains("Invalid cluster mode: bogus"));
        assertTrue(cli("info").contains("Insufficient arguments"));
        assertTrue(cli("info", "MISSING").contains("No config found for group MISSING"));
    }

    @Test
    void initialLeaderLeadsAndFollowerTakesOverOnceTheLockIsFree() throws Exception {
        cli("create", "NORMAL", "-initialLeaderNodeId", "NODE1");
        final CoordinatorClient leader = register("NORMAL", "NODE1");
        final CoordinatorClient follower = register("NORMAL", "NODE2");

        assertEquals(ServerRole.LEADER, leader.determineServerRole(0));
        assertEquals(ServerRole.FOLLOWER, follower.determineServerRole(0));
        // The initial leader still holds leadership, so promotion fails only for now, not
        // permanently.
        assertEquals(AttemptResult.FAIL_TEMPORARY, follower.attemptToBecomeLeaderFromFollower());
        assertTrue(cli("info", "NORMAL").contains("LEADER = NODE1"));

        // Once the leader leaves the cluster, the follower's next attempt succeeds and info names
        // it LEADER.
        leader.leaveCluster();
        assertEquals(AttemptResult.SUCCESS, follower.attemptToBecomeLeaderFromFollower());
        assertTrue(cli("info", "NORMAL").contains("LEADER = NODE2"));
        leader.close();
        follower.close();
    }

    @Test
    void fixedLeaderModeRefusesToPromoteTheFollower() throws Exception {
        cli("create", "FIXED", "-initialLeaderNodeId", "NODE1", "-mode", "fixedleader");
        final CoordinatorClient follower = register("FIXED", "NODE2");

        assertEquals(ServerRole.FOLLOWER, follower.determineServerRole(0));
        // In fixed-leader mode the failure is permanent, even though NODE1 never registered.
        assertEquals(AttemptResult.FAIL_PERMANENTLY, follower.attemptToBecomeLeaderFromFollower());
        follower.close();
    }

    @Test
    void createRecursiveToleratesAParentCreatedMeanwhile() throws Exception {
        final ZooKeeper other = new ZooKeeper(server.getConnectString(), 10_000, event -> { });
        // exists is overridden so that right after each check the second session creates the very
        // same path; for "/race/GROUP" the only parent checked is "/race", which is then created
        // between the check and createRecursive's own create, taking the NodeExistsException
        // branch.
        final ZooKeeper zk = new ZooKeeper(server.getConnectString(), 10_000, event -> { }) {
            @Override
            public Stat exists(final String path, final boolean watch) throws KeeperException, InterruptedException {
                final Stat stat = super.exists(path, watch);
                other.create(path, new byte[] {}, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                return stat;
            }
        };

        ZooKeeperUtil.createRecursive(zk, "/race/GROUP", new byte[] {});
        // Read through the second session, which confirms the final path was still created after
        // the race.
        assertTrue(other.exists("/race/GROUP", false) != null);
        zk.close();
        other.close();
    }

    @Test
    void standaloneModeMakesAnyOtherNodeInvalid() throws Exception {
        // In standalone mode a registered node other than NODE1 gets role INVALID instead of
        // FOLLOWER.
        cli("create", "ALONE", "-initialLeaderNodeId", "NODE1", "-mode", "standalone");
        final CoordinatorClient other = register("ALONE", "NODE2");

        assertEquals(ServerRole.INVALID, other.determineServerRole(0));
        other.close();
    }
}
