/*
 * Runs one cluster node from the command line. It starts an embedded Aeron media driver with a
 * client connected to it, and builds a Cluster.Context from the arguments with a printing service,
 * a journal, an Aeron transport and an optional coordinator. It then offers each line read from
 * standard input to the cluster. At the end of input it signals, awaits and closes the cluster
 * before the client and the driver shut down.
 */
package lansaren.cluster.example;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.cluster.Cluster;
import lansaren.cluster.ClusterRole;
import lansaren.cluster.coordinator.impl.k8s.K8sCoordinatorClientFactory;
import lansaren.cluster.coordinator.impl.zk.ZkCoordinatorClientFactory;
import lansaren.cluster.replicator.transport.aeron.AeronTransport;
import lansaren.cluster.service.AbstractClusteredService;

import io.aeron.Aeron;
import io.aeron.CommonContext;
import io.aeron.driver.MediaDriver;
import io.aeron.driver.ThreadingMode;
import org.agrona.concurrent.SleepingMillisIdleStrategy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Starts one cluster node, as an application that hosts a node does. Its service prints what it receives; each line
 * typed on standard input is offered to the journal; the end of input stops the node.
 * <pre>
 * ExampleNode GROUP NODE JOURNAL_DIR INPUT_CHANNEL OUTPUT_CHANNEL [zk:HOST:PORT | k8s]
 * </pre>
 * With no coordinator given, the mock one takes its role from -DCoordinatorStubRole=LEADER|FOLLOWER.
 */
public final class ExampleNode {

    public static void main(final String[] args) throws Exception {
        // Fewer than five arguments prints the usage and returns before anything starts; the sixth
        // argument is optional.
        if (args.length < 5) {
            System.out.println("Usage: ExampleNode GROUP NODE JOURNAL_DIR INPUT_CHANNEL OUTPUT_CHANNEL [zk:HOST:PORT | k8s]");
            return;
        }

        // A random directory, deleted on start and on shutdown, gives each run its own driver
        // files, so several nodes can run on one host; shared threading runs all driver duties on
        // one thread, which sleeps 1 ms when idle.
        final MediaDriver.Context driverContext = new MediaDriver.Context()
                .aeronDirectoryName(CommonContext.generateRandomDirName())
                .dirDeleteOnStart(true)
                .dirDeleteOnShutdown(true)
                .threadingMode(ThreadingMode.SHARED)
                .sharedIdleStrategy(new SleepingMillisIdleStrategy(1));

        // The client has to be given the driver's directory because that name is random;
        // try-with-resources closes in reverse order, so the Aeron client closes before the
        // driver.
        try (MediaDriver driver = MediaDriver.launchEmbedded(driverContext);
             Aeron aeron = Aeron.connect(new Aeron.Context().aeronDirectoryName(driver.aeronDirectoryName()))) {

            final Cluster.Context context = new Cluster.Context(args[0], args[1]);
            context.setService(new PrintingService());
            context.setJournal(new JournalImage(Path.of(args[2]), 1 << 20, 4, 4096)); // closed by the cluster
            context.setTransport(new AeronTransport(aeron, args[3], 1, args[4], 1));

            // A sixth argument starting with zk: is passed whole, prefix included, as the connect
            // URL, and k8s selects the Kubernetes factory; any other value, or none, leaves the
            // coordinator unset on the context.
            if (args.length > 5 && args[5].startsWith("zk:")) {
                final ZkCoordinatorClientFactory factory = new ZkCoordinatorClientFactory();
                factory.setConnectUrl(args[5]);
                context.setCoordinatorClient(factory.create());
            } else if (args.length > 5 && args[5].equals("k8s")) {
                context.setCoordinatorClient(new K8sCoordinatorClientFactory().create());
            }

            final Cluster cluster = new Cluster(context);
            cluster.open();

            final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;

            // readLine gives null at end of input, which ends the loop and starts the shutdown
            // below.
            while ((line = input.readLine()) != null) {
                final byte[] bytes = line.getBytes(StandardCharsets.UTF_8);

                // Append permission is checked first, so a false from offer is reported as a full
                // journal only when appends were allowed.
                if (!cluster.isAppendAllowed()) {
                    System.out.println("not appended, appends are not allowed now: " + line);
                } else if (!cluster.offer(1, new UnsafeBuffer(bytes), 0, bytes.length)) {
                    System.out.println("not appended, the journal is full: " + line);
                }
            }

            // Shutdown is signalled first, then awaited for at most ten seconds, and only then is
            // the cluster closed.
            cluster.signalToClose();
            cluster.awaitClose(10, TimeUnit.SECONDS);
            cluster.close();
        }
    }

    static final class PrintingService extends AbstractClusteredService {

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public void onReplayBegin() {
            System.out.println("replay begin");
        }

        @Override
        public void onReplayEnd() {
            System.out.println("replay end");
        }

        @Override
        public void onRoleChange(final ClusterRole newRole) {
            System.out.println("role " + newRole);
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
            // Copies the payload out of the buffer one byte at a time and decodes it as UTF-8, the
            // same charset the input loop used to encode each line.
            final byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = buffer.getByte(offset + i);
            }

            System.out.println("message type " + messageType + ": " + new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
