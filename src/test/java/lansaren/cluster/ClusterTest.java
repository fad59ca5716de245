/*
 * Runs two cluster nodes end to end. Each test builds TestNode instances on one embedded media
 * driver and a shared Aeron client, opens their Cluster objects, polls with TestNode.await until
 * events or messages settle, then asserts the exact order of service callbacks each node recorded.
 * Leader and follower receive and send on crossed UDP ports 40201 and 40202 and take their roles
 * from mock coordinator clients; the last test instead runs a ZooKeeper testing server and a real
 * coordinator client. Journals live under the per-test temporary directory, so the restart tests
 * reopen them by resolving the same subdirectory again.
 */
package lansaren.cluster;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.ControlAction;
import lansaren.cluster.coordinator.impl.mock.MockCoordinatorClient;
import lansaren.cluster.coordinator.impl.zk.ZkCoordinatorClientFactory;
import lansaren.cluster.coordinator.impl.zk.clustertool.ClusterControlTool;
import lansaren.cluster.coordinator.impl.zk.model.ClusterMode;
import lansaren.cluster.replicator.transport.TransportMessageHandler;
import lansaren.cluster.replicator.transport.aeron.AeronTransport;
import lansaren.cluster.service.ClusteredService;

import io.aeron.Aeron;
import io.aeron.driver.MediaDriver;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClusterTest {

    /**
     * A fresh directory for each test; the leader and follower journals go in its "leader" and
     * "follower" subdirectories.
     */
    @TempDir
    Path directory;

    MediaDriver driver;
    Aeron aeron;

    @BeforeEach
    void launchDriver() {
        driver = TestNode.launchDriver();
        // Every node and transport in a test shares this client, which reaches the driver through
        // the driver's randomly named directory.
        aeron = Aeron.connect(new Aeron.Context().aeronDirectoryName(driver.aeronDirectoryName()));
    }

    /**
     * The client is closed before the driver it is connected to.
     */
    @AfterEach
    void closeDriver() {
        aeron.close();
        driver.close();
    }

    TestNode leader() {
        return leader(TestNode.journal(directory.resolve("leader")));
    }

    /**
     * NODE1 receives on 40201 and sends to 40202, the mirror of follower(), so the two transports
     * reach each other.
     */
    TestNode leader(final JournalImage journal) {
        return new TestNode(aeron, "NODE1", journal, 40201, 40202, MockCoordinatorClient.createLeader());
    }

    TestNode follower() {
        return follower(TestNode.journal(directory.resolve("follower")));
    }

    TestNode follower(final JournalImage journal) {
        return new TestNode(aeron, "NODE2", journal, 40202, 40201, MockCoordinatorClient.createFollower());
    }

    static void open(final TestNode... nodes) {
        for (final TestNode node : nodes) {
            node.cluster.open();
        }
    }

    static void close(final TestNode... nodes) {
        for (final TestNode node : nodes) {
            node.cluster.close();
        }
    }

    @Test
    void leaderReplicatesMessagesToFollower() throws Exception {
        final TestNode leader = leader();
        final TestNode follower = follower();
        leader.cluster.open();
        follower.cluster.open();

        // The offers below ignore their boolean result, so the test first waits until the leader
        // may append.
        TestNode.await(leader.cluster::isAppendAllowed);
        leader.offer("one");
        leader.offer("two");
        leader.offer("three");

        // Six events on each node: the two replay markers of an empty journal, the role, then the
        // three messages.
        TestNode.await(() -> leader.events.size() == 6 && follower.events.size() == 6);
        assertEquals(List.of("@replay-begin", "@replay-end", "@MASTER", "one", "two", "three"), leader.events);
        assertEquals(List.of("@replay-begin", "@replay-end", "@SLAVE", "one", "two", "three"), follower.events);
        // A follower's offer throws instead of returning false.
        assertThrows(IllegalStateException.class, () -> follower.offer("not allowed"));
        // The five-argument offer, given 8 as its last argument, answers false here;
        // TestNode.offer uses the four-argument form.
        assertFalse(leader.cluster.offer(1, new UnsafeBuffer(new byte[8]), 0, 8, 8));

        close(leader, follower);
    }

    @Test
    void followerTakesOverWhenTheLeaderIsGone() throws Exception {
        final TestNode leader = leader();
        final TestNode follower = follower();
        open(leader, follower);
        TestNode.await(leader.cluster::isAppendAllowed);
        leader.offer("one");
        // Waiting until the follower holds "one" makes sure it was replicated before the leader
        // goes away.
        TestNode.await(() -> follower.messages().size() == 1);

        // Only the leader is closed; the follower is then expected to become MASTER within await's
        // 30-second limit.
        close(leader);
        TestNode.await(follower.cluster::isAppendAllowed);
        TestNode.await(() -> follower.events.contains("@MASTER"));
        follower.offer("two");

        TestNode.await(() -> follower.messages().size() == 2);
        // The follower keeps its whole history: SLAVE with the replicated "one", then MASTER with
        // its own "two".
        assertEquals(List.of("@replay-begin", "@replay-end", "@SLAVE", "one", "@MASTER", "two"), follower.events);
        close(follower);
    }

    @Test
    void restartedNodesReplayTheirJournalsAndJoinAgain() throws Exception {
        final TestNode leader = leader();
        final TestNode follower = follower();
        open(leader, follower);
        TestNode.await(leader.cluster::isAppendAllowed);
        leader.offer("one");
        leader.offer("two");
        TestNode.await(() -> leader.messages().size() == 2 && follower.messages().size() == 2);
        // Read before closing, so the restarted leader can be checked to reopen the same journal
        // instead of a new one.
        final long creationTime = leader.cluster.getJournalCreationTime();
        close(leader, follower);

        // Same journal directories as the first pair, so both restarted nodes replay what they
        // journaled.
        final TestNode restartedLeader = leader();
        final TestNode restartedFollower = follower();
        open(restartedLeader, restartedFollower);
        TestNode.await(restartedLeader.cluster::isAppendAllowed);
        restartedLeader.offer("three");

        TestNode.await(() -> restartedLeader.messages().size() == 3 && restartedFollower.messages().size() == 3);
        // Unlike the empty-journal runs, replayed messages appear between the replay markers,
        // before the role change.
        assertEquals(List.of("@replay-begin", "one", "two", "@replay-end", "@MASTER", "three"), restartedLeader.events);
        assertEquals(List.of("@replay-begin", "one", "two", "@replay-end", "@SLAVE", "three"), restartedFollower.events);
        assertEquals(creationTime, restartedLeader.cluster.getJournalCreationTime());
        close(restartedLeader, restartedFollower);
    }

    @Test
    void journalGoesOnPastItsRingOfSegments() throws Exception {
        // Smaller journal arguments than TestNode.journal uses (4096, 2, 1024 against 1 << 16, 4,
        // 4096); the 300 messages below add up to 28,450 bytes of text, so they go round the ring
        // many times.
        final TestNode leader = leader(new JournalImage(directory.resolve("leader"), 4096, 2, 1024));
        final TestNode follower = follower(new JournalImage(directory.resolve("follower"), 4096, 2, 1024));
        open(leader, follower);
        TestNode.await(leader.cluster::isAppendAllowed);

        final List<String> sent = new ArrayList<>();

        for (int i = 0; i < 300; i++) {
            // Lengths run from 12 bytes ("message 000 ") up to 211 (i = 199: 12 plus 199 x's) and
            // back, so records end at varied offsets across segment boundaries.
            final String message = String.format("message %03d %s", i, "x".repeat(i % 200));
            // Here offer may answer false, so each message is retried until accepted; only then is
            // it added to sent, which keeps sent in journal order.
            TestNode.await(() -> leader.offer(message));
            sent.add(message);
        }

        TestNode.await(() -> leader.messages().size() == 300 && follower.messages().size() == 300);
        assertEquals(sent, leader.messages());
        assertEquals(sent, follower.messages());
        // A 1024-byte body is refused with an exception, not with false.
        assertThrows(IllegalArgumentException.class, () -> leader.offer("x".repeat(1024)));
        close(leader, follower);

        // Only the leader's directory is reopened; replay alone has to yield all 300 messages in
        // order.
        final TestNode restarted = leader(new JournalImage(directory.resolve("leader"), 4096, 2, 1024));
        open(restarted);
        TestNode.await(() -> restarted.events.contains("@replay-end"));
        assertEquals(sent, restarted.messages());
        close(restarted);
    }

    @Test
    void nodeWhoseServiceKeepsOnlyReadyToCloseStops() {
        // A service whose readyToClose turns true only after signalToClose and which otherwise
        // does nothing, so closing is checked without any messages flowing.
        final ClusteredService service = new ClusteredService() {
            volatile boolean closing;

            public void signalToClose() { closing = true; }
            public boolean readyToClose() { return closing; }
            public void open() { }
            public void close() { }
            public void onReplayBegin() { }
            public void onReplayEnd() { }
            public void onRoleChange(final ClusterRole newRole) { }
            public int doFirst() { return 0; }
            public int doLast(final int basicWorkDone) { return 0; }
            public void onMessage(final int messageType, final Buffer buffer, final int offset, final int length) { }
        };
        final Cluster.Context context = new Cluster.Context("GROUP", "NODE1");
        context.setService(service);
        context.setJournal(TestNode.journal(directory));
        // Same ports as the leader in TestNode, but no second node is ever opened.
        context.setTransport(new AeronTransport(aeron, "aeron:udp?endpoint=localhost:40201", 1, "aeron:udp?endpoint=localhost:40202", 1));
        context.setCoordinatorClient(MockCoordinatorClient.createLeader());
        final Cluster cluster = new Cluster(context);
        cluster.open();

        // awaitClose is expected to report true within five seconds once the close signal has been
        // given.
        cluster.signalToClose();
        assertTrue(cluster.awaitClose(5, TimeUnit.SECONDS));
        cluster.close();
    }

    @Test
    void transportSendsFromItsOwnBufferAfterReceivingTheSameType() throws Exception {
        // Two transports on crossed ports: two sends to 40201, where one receives, and one sends
        // to 40202.
        final AeronTransport one = new AeronTransport(aeron, "aeron:udp?endpoint=localhost:40201", 1, "aeron:udp?endpoint=localhost:40202", 1);
        final AeronTransport two = new AeronTransport(aeron, "aeron:udp?endpoint=localhost:40202", 1, "aeron:udp?endpoint=localhost:40201", 1);
        one.open();
        two.open();
        final List<Long> received = new ArrayList<>();
        // A one-element array, so the anonymous handler reads an answer the test changes later.
        final ControlAction[] answer = {ControlAction.ABORT};
        final TransportMessageHandler handler = new TransportMessageHandler() {
            // Each join request is recorded before the answer is returned, so an aborted delivery
            // still shows up in received.
            public ControlAction onJoinRequest(final long position) { received.add(position); return answer[0]; }
            public ControlAction onJoinResponse(final long position, final boolean accepted) { return answer[0]; }
            public ControlAction onAckEvent(final long position) { return answer[0]; }
            public ControlAction onAppendRequest(final long position, final Buffer block, final int offset, final int length) { return answer[0]; }
        };

        TestNode.await(() -> two.sendJoinRequest(1));
        TestNode.await(() -> { one.receive(handler, 1); return received.size() == 1; }); // aborted: offered again
        // While holding the aborted request, one sends a join request of the same type with
        // position 99, bound for two.
        TestNode.await(() -> one.sendJoinRequest(99));
        answer[0] = ControlAction.CONTINUE;
        // Now answered CONTINUE, the redelivered request is consumed.
        TestNode.await(() -> { one.receive(handler, 1); return received.size() == 2; });

        // Both deliveries carry 1, not 99: sending the same message type did not disturb the
        // request one had received.
        assertEquals(List.of(1L, 1L), received);
        one.close();
        two.close();
    }

    @Test
    void closedNodeLeavesItsZooKeeperGroup() throws Exception {
        // The control tool creates group GROUP with NODE1 as initial leader in NORMAL mode; the
        // tests read its nodes under /ember/GROUP.
        try (TestingServer server = new TestingServer()) {
            final ClusterControlTool tool = new ClusterControlTool(server.getConnectString());
            tool.createGroup("GROUP", "NODE1", ClusterMode.NORMAL);
            tool.close();

            final ZkCoordinatorClientFactory factory = new ZkCoordinatorClientFactory();
            // The factory's URL takes a "zk:" prefix before the server's connect string.
            factory.setConnectUrl("zk:" + server.getConnectString());
            final TestNode leader = new TestNode(aeron, "NODE1", TestNode.journal(directory), 40201, 40202, factory.create());
            // A separate session that only reads the nodes the cluster creates.
            final ZooKeeper zk = new ZooKeeper(server.getConnectString(), 10_000, event -> { });
            TestNode.await(() -> zk.getState() == ZooKeeper.States.CONNECTED);

            leader.cluster.open();
            // Opening makes NODE1 the leader, seen as a leader node and as NODE1 among the
            // children of nodes.
            TestNode.await(() -> exists(zk, "/ember/GROUP/leader"));
            assertEquals(List.of("NODE1"), zk.getChildren("/ember/GROUP/nodes", false));

            // The checks right after close run without await, so close is expected to have removed
            // both nodes before it returns.
            leader.cluster.close();
            assertFalse(exists(zk, "/ember/GROUP/leader"));
            assertEquals(List.of(), zk.getChildren("/ember/GROUP/nodes", false));
            zk.close();
        }
    }

    /**
     * Wraps ZooKeeper's checked exceptions in an AssertionError so the helper fits inside a
     * BooleanSupplier lambda.
     */
    static boolean exists(final ZooKeeper zk, final String path) {
        try {
            return zk.exists(path, false) != null;
        } catch (final Exception e) {
            throw new AssertionError(e);
        }
    }
}
