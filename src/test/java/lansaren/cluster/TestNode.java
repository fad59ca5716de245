/*
 * Each TestNode is both a clustered service and the owner of the Cluster that drives it: the
 * constructor installs itself as the service together with a journal, an Aeron UDP transport and a
 * coordinator client. Callbacks append to one event list, replay markers and roles as text
 * starting with "@", message bodies as UTF-8 text, and messages() filters the markers back out.
 * Static helpers give the tests a default journal, an embedded media driver and a polling wait.
 */
package lansaren.cluster;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.replicator.transport.aeron.AeronTransport;
import lansaren.cluster.service.AbstractClusteredService;

import io.aeron.Aeron;
import io.aeron.CommonContext;
import io.aeron.driver.MediaDriver;
import io.aeron.driver.ThreadingMode;
import org.agrona.concurrent.SleepingMillisIdleStrategy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A cluster node for tests: a Cluster joined as an application joins it, whose service records what it receives.
 */
final class TestNode extends AbstractClusteredService {

    /**
     * Copy-on-write, so the test thread can iterate and compare the list while callbacks keep
     * appending to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Cluster cluster;

    TestNode(final Aeron aeron, final String nodeId, final JournalImage journal, final int inputPort, final int outputPort,
             final CoordinatorClient coordinatorClient) {
        final Cluster.Context context = new Cluster.Context("GROUP", nodeId);
        context.setService(this);
        context.setJournal(journal);
        // Receives on inputPort and sends to outputPort, both on localhost.
        context.setTransport(new AeronTransport(aeron, "aeron:udp?endpoint=localhost:" + inputPort, 1,
                "aeron:udp?endpoint=localhost:" + outputPort, 1));
        context.setCoordinatorClient(coordinatorClient);
        // The follower takeover test waits on this timeout for the closed leader to be given up.
        context.setLivenessTimeout(2000);
        this.cluster = new Cluster(context);
    }

    static JournalImage journal(final Path directory) {
        // The journal arguments every test uses except the ring test, which passes smaller ones.
        return new JournalImage(directory, 1 << 16, 4, 4096);
    }

    static MediaDriver launchDriver() {
        // A random directory name gives each test its own driver; it is deleted on start and
        // shutdown, and one shared thread sleeps 1 ms when idle.
        return MediaDriver.launchEmbedded(new MediaDriver.Context()
                .aeronDirectoryName(CommonContext.generateRandomDirName())
                .dirDeleteOnStart(true)
                .dirDeleteOnShutdown(true)
                .threadingMode(ThreadingMode.SHARED)
                .sharedIdleStrategy(new SleepingMillisIdleStrategy(1)));
    }

    /**
     * Polls every 10 ms and throws an AssertionError once 30 seconds have passed; the condition is
     * tested before the deadline, so one already true returns at once.
     */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 30_000;

        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out");
            }

            Thread.sleep(10);
        }
    }

    /**
     * Sends the text as message type 1 and returns the cluster's answer, which tests either ignore
     * or retry on.
     */
    boolean offer(final String text) {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return cluster.offer(1, new UnsafeBuffer(bytes), 0, bytes.length);
    }

    List<String> messages() {
        // Drops every event starting with "@"; a message whose own text started with "@" would be
        // dropped as well.
        return events.stream().filter(event -> !event.startsWith("@")).toList();
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void onReplayBegin() {
        events.add("@replay-begin");
    }

    @Override
    public void onReplayEnd() {
        events.add("@replay-end");
    }

    @Override
    public void onRoleChange(final ClusterRole newRole) {
        // Tests see these as "@MASTER" and "@SLAVE".
        events.add("@" + newRole);
    }

    @Override
    public int doFirst() {
        return 0;
    }

    @Override
    public int doLast(final int basicWorkDone) {
        return 0;
    }

    @Override
    public void onMessage(final int messageType, final Buffer buffer, final int offset, final int length) {
        // The body is copied out of the buffer byte by byte before being decoded as UTF-8.
        final byte[] bytes = new byte[length];

        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.getByte(offset + i);
        }

        events.add(new String(bytes, StandardCharsets.UTF_8));
    }
}
