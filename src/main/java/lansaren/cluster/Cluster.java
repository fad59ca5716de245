/*
 * Builds and runs a replicated journal node. Context.conclude fills in each unset collaborator it
 * has a default for, and Cluster then drives four worker runners (coordinator, replicator, journal
 * swapper and clustered service) and accepts application messages into the shared journal. The two
 * queues that conclude creates connect the replicator and the coordinator. The commit-position and
 * replay pointers are shared by the replicator and the service worker. The append indicator is
 * handed to the replicator and read by Cluster to gate every offer and claim. Appends go through
 * one JournalProducer over the journal and are retried a fixed number of times. Context values
 * must be set before the Cluster constructor runs, because that constructor calls conclude and
 * copies the finished values.
 */
package lansaren.cluster;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.image.JournalProducer;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.service.proxy.journaled.JournalSwapperWorker;
import lansaren.anvil.util.AsyncDisposable;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LoggingExceptionHandler;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.NamedThreadFactory;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.anvil.util.pointer.IntPointer;
import lansaren.anvil.util.pointer.LongPointer;
import lansaren.anvil.util.pointer.UnsafeIntPointer;
import lansaren.anvil.util.pointer.UnsafeLongPointer;
import lansaren.cluster.coordinator.impl.CoordinatorContext;
import lansaren.cluster.coordinator.impl.CoordinatorWorker;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.replicator.AppendIndicator;
import lansaren.cluster.replicator.Replicator;
import lansaren.cluster.replicator.transport.Transport;
import lansaren.cluster.service.ClusteredService;
import lansaren.cluster.service.ClusteredServiceWorker;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Owns the journal and the four runners taken from a concluded Context. Lifecycle calls are
 * forwarded to those runners, and the intake methods write into the journal on the caller's own
 * thread.
 */
public class Cluster implements AsyncDisposable {

    protected static final Log LOG = LogFactory.getLog(Cluster.class);

    /**
     * Upper bound on producer calls per offer or claim. Each do-while makes the call once and
     * repeats while the decremented count stays positive, so 3 gives at most 3 calls, with no
     * pause between them.
     */
    protected static final int APPEND_ATTEMPTS = 3;

    private final JournalImage journal;
    /**
     * Created once over the concluded journal; every offer and claim in this class goes through
     * this single producer.
     */
    private final JournalProducer journalProducer;

    /**
     * Same pointer object as Context.appendIndicator, which conclude also hands to the default
     * replicator. It is read on every append to decide whether writes may proceed.
     */
    private final IntPointer appendIndicator;

    /**
     * Runners supplied by the concluded Context. open and close pass them in different fixed
     * orders, so adding a runner means updating both lists.
     */
    private final WorkerRunner replicatorRunner;
    private final WorkerRunner coordinatorRunner;
    private final WorkerRunner serviceRunner;
    private final WorkerRunner swapperRunner;

    public Cluster(final Context context) {
        // conclude must run before any getter below. It validates the required parts and creates
        // the defaults; without it the journal, appendIndicator or the runners could still be
        // null.
        context.conclude();

        this.journal = context.getJournal();
        this.journalProducer = new JournalProducer(journal);

        this.appendIndicator = context.getAppendIndicator();

        this.replicatorRunner = context.getReplicatorRunner();
        this.coordinatorRunner = context.getCoordinatorRunner();
        this.serviceRunner = context.getServiceRunner();
        this.swapperRunner = context.getSwapperRunner();
    }

    /**
     * Both getters pass straight through to the journal. The windowLimit given to the offer and
     * claim overloads is a separate caller argument and is not compared with this value here.
     */
    public int getJournalMaxWindowLength() {
        return journal.maxWindowLength();
    }

    public long getJournalCreationTime() {
        return journal.creationTime();
    }

    //
    //  Lifecycle management
    //

    @Override
    public void open() {
        // Runners are handed over in the order coordinator, replicator, swapper, service, so the
        // service runner comes last.
        OpenHelper.open(coordinatorRunner, replicatorRunner, swapperRunner, serviceRunner);
    }

    @Override
    public void signalToClose() {
        // Only the service runner is signalled; the other runners and the journal stay open until
        // one of the close methods is called.
        serviceRunner.signalToClose();
    }

    @Override
    public void close() {
        LOG.info("Stopping ember cluster core");
        // The service runner comes first and the journal last. The journal is listed after every
        // runner whose worker received it in conclude: the replicator, the swapper and the
        // service.
        CloseHelper.close(serviceRunner, swapperRunner, replicatorRunner, coordinatorRunner, journal);
    }

    @Override
    public void close(final long timeout, final TimeUnit unit) {
        // Bounded wait for the service runner only. The finally block closes the remaining runners
        // and the journal even if that close throws, and those get no timeout of their own.
        try {
            LOG.info("Stopping ember cluster core ...");
            serviceRunner.close(timeout, unit);
        } finally {
            CloseHelper.close(swapperRunner, replicatorRunner, coordinatorRunner, journal);
        }
    }

    @Override
    public boolean awaitClose(final long timeout, final TimeUnit unit) {
        // Reports on the service runner alone, matching signalToClose; the result says nothing
        // about the other runners.
        return serviceRunner.awaitClose(timeout, unit);
    }

    //
    //  Intake
    //

    public boolean isAppendAllowed() {
        // Non-throwing form of verifyAppendAllowed, for callers that want to check before
        // offering. The indicator can still change between this call and a later offer.
        return appendIndicator.getVolatile() == AppendIndicator.ALLOWED;
    }

    /**
     * Passes the message type and the body range to the producer. A non-negative sequence counts
     * as success and ends the loop at once. Returns false only after every attempt gave a negative
     * result; a disallowed append throws instead of returning false.
     */
    public boolean offer(final int messageType, final Buffer messageBody, final int messageBodyOffset, final int messageBodyLength) {
        verifyAppendAllowed();

        int attempts = APPEND_ATTEMPTS;

        // Trace with APPEND_ATTEMPTS of 3: the write fails and attempts becomes 2, so the loop
        // repeats; it fails again and attempts becomes 1, so it repeats; it fails a third time,
        // attempts becomes 0, the loop exits and false is returned. A success on the second write
        // returns true after two calls.
        do {
            final long sequence = journalProducer.write(messageType, messageBody, messageBodyOffset, messageBodyLength);

            if (sequence >= 0L) {
                return true;
            }
        } while (--attempts > 0);

        return false;
    }

    /**
     * Same retry scheme as the offer above, with windowLimit forwarded to the producer on every
     * attempt.
     */
    public boolean offer(final int messageType, final Buffer messageBody, final int messageBodyOffset, final int messageBodyLength, final int windowLimit) {
        verifyAppendAllowed();

        int attempts = APPEND_ATTEMPTS;

        do {
            final long sequence = journalProducer.write(messageType, messageBody, messageBodyOffset, messageBodyLength, windowLimit);

            if (sequence >= 0L) {
                return true;
            }
        } while (--attempts > 0);

        return false;
    }

    /**
     * Asks the producer for a claim of messageBodyLength using the journal claim held inside the
     * given ClusteredClaim. A null claim throws NullPointerException, but only after the append
     * check has passed. Retries and results follow the offer methods.
     */
    public boolean claim(final int messageType, final int messageBodyLength, final ClusteredClaim claim) {
        verifyAppendAllowed();

        int attempts = APPEND_ATTEMPTS;

        do {
            final long sequence = journalProducer.claim(messageType, messageBodyLength, claim.journalClaim);

            if (sequence >= 0L) {
                return true;
            }
        } while (--attempts > 0);
        
        return false;
    }

    /**
     * Claim variant that also forwards windowLimit on every attempt, with the same three-attempt
     * limit and the same exception when appends are not allowed.
     */
    public boolean claim(final int messageType, final int messageBodyLength, final ClusteredClaim claim, final int windowLimit) {
        verifyAppendAllowed();

        int attempts = APPEND_ATTEMPTS;

        do {
            final long sequence = journalProducer.claim(messageType, messageBodyLength, claim.journalClaim, windowLimit);

            if (sequence >= 0L) {
                return true;
            }
        } while (--attempts > 0);

        return false;
    }

    /**
     * Reads the indicator once and compares it with AppendIndicator.ALLOWED. Any other value
     * throws IllegalStateException carrying that value in its message.
     */
    protected void verifyAppendAllowed() {
        final int indicator = appendIndicator.getVolatile();

        if (indicator != AppendIndicator.ALLOWED) {
            throw new IllegalStateException("Append to journal is not allowed, append indicator: " + indicator);
        }
    }

    /**
     * Mutable settings holder: setters may be called in any order, and conclude then fills each
     * still-null collaborator so that one Cluster can be built from it. The same queues, pointers
     * and journal end up shared by several workers.
     */
    public static class Context {

        protected long groupId;
        protected long nodeId;

        protected RingBuffer toCoordinatorQueue;
        protected RingBuffer fromCoordinatorQueue;

        protected JournalImage journal;
        /**
         * Defaults to JournalSnapshotSelector.latest(); setting it to null makes conclude fail.
         */
        protected JournalSnapshotSelector selector = JournalSnapshotSelector.latest();

        protected LongPointer commitPosition;
        protected IntPointer replayIndicator;
        protected IntPointer appendIndicator;

        protected Transport transport;

        /**
         * These timing values are passed only into the default Replicator.Context, so they have no
         * effect when a replicator is supplied.
         */
        protected long startupTimeout = 3600_000;
        protected long livenessTimeout = 5000;
        protected long connectInterval = 1000;
        protected long heartbeatInterval = 1000;

        protected Replicator replicator;
        protected IdleStrategy replicatorIdleStrategy;
        protected ThreadFactory replicatorThreadFactory;
        protected WorkerRunner replicatorRunner;

        protected CoordinatorWorker coordinator;
        protected IdleStrategy coordinatorIdleStrategy;
        protected ThreadFactory coordinatorThreadFactory;
        protected WorkerRunner coordinatorRunner;
        protected CoordinatorClient coordinatorClient;

        protected ClusteredService service;
        protected IdleStrategy serviceIdleStrategy;
        protected ThreadFactory serviceThreadFactory;
        protected ClusteredServiceWorker serviceContainer;
        protected WorkerRunner serviceRunner;

        protected IdleStrategy swapperIdleStrategy;
        protected ThreadFactory swapperThreadFactory;
        protected WorkerRunner swapperRunner;

        /**
         * Encodes both identifiers with AlphanumericCodec and delegates to the long constructor;
         * how unencodable input is handled is up to the codec.
         */
        public Context(final String groupId, final String nodeId) {
            this(AlphanumericCodec.encode(groupId), AlphanumericCodec.encode(nodeId));
        }

        /**
         * groupId goes only to the default replicator. nodeId goes to both the default replicator
         * and the default service worker.
         */
        public Context(final @Alphanumeric long groupId, final @Alphanumeric long nodeId) {
            this.groupId = groupId;
            this.nodeId = nodeId;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(final long groupId) {
            this.groupId = groupId;
        }

        public long getNodeId() {
            return nodeId;
        }

        public void setNodeId(final long nodeId) {
            this.nodeId = nodeId;
        }

        public RingBuffer getToCoordinatorQueue() {
            return toCoordinatorQueue;
        }

        public void setToCoordinatorQueue(final RingBuffer toCoordinatorQueue) {
            this.toCoordinatorQueue = toCoordinatorQueue;
        }

        public RingBuffer getFromCoordinatorQueue() {
            return fromCoordinatorQueue;
        }

        public void setFromCoordinatorQueue(final RingBuffer fromCoordinatorQueue) {
            this.fromCoordinatorQueue = fromCoordinatorQueue;
        }

        public JournalImage getJournal() {
            return journal;
        }

        public void setJournal(final JournalImage journal) {
            this.journal = journal;
        }

        public JournalSnapshotSelector getSelector() {
            return selector;
        }

        public void setSelector(final JournalSnapshotSelector selector) {
            this.selector = selector;
        }

        public LongPointer getCommitPosition() {
            return commitPosition;
        }

        public void setCommitPosition(final LongPointer commitPosition) {
            this.commitPosition = commitPosition;
        }

        public IntPointer getReplayIndicator() {
            return replayIndicator;
        }

        public void setReplayIndicator(final IntPointer replayIndicator) {
            this.replayIndicator = replayIndicator;
        }

        public IntPointer getAppendIndicator() {
            return appendIndicator;
        }

        public void setAppendIndicator(final IntPointer appendIndicator) {
            this.appendIndicator = appendIndicator;
        }

        public Transport getTransport() {
            return transport;
        }

        public void setTransport(final Transport transport) {
            this.transport = transport;
        }

        public long getStartupTimeout() {
            return startupTimeout;
        }

        public void setStartupTimeout(final long startupTimeout) {
            this.startupTimeout = startupTimeout;
        }

        public long getLivenessTimeout() {
            return livenessTimeout;
        }

        public void setLivenessTimeout(final long livenessTimeout) {
            this.livenessTimeout = livenessTimeout;
        }

        public long getConnectInterval() {
            return connectInterval;
        }

        public void setConnectInterval(final long connectInterval) {
            this.connectInterval = connectInterval;
        }

        public long getHeartbeatInterval() {
            return heartbeatInterval;
        }

        public void setHeartbeatInterval(final long heartbeatInterval) {
            this.heartbeatInterval = heartbeatInterval;
        }

        public Replicator getReplicator() {
            return replicator;
        }

        public void setReplicator(final Replicator replicator) {
            this.replicator = replicator;
        }

        public IdleStrategy getReplicatorIdleStrategy() {
            return replicatorIdleStrategy;
        }

        public void setReplicatorIdleStrategy(final IdleStrategy replicatorIdleStrategy) {
            this.replicatorIdleStrategy = replicatorIdleStrategy;
        }

        public ThreadFactory getReplicatorThreadFactory() {
            return replicatorThreadFactory;
        }

        public void setReplicatorThreadFactory(final ThreadFactory replicatorThreadFactory) {
            this.replicatorThreadFactory = replicatorThreadFactory;
        }

        public WorkerRunner getReplicatorRunner() {
            return replicatorRunner;
        }

        public void setReplicatorRunner(final WorkerRunner replicatorRunner) {
            this.replicatorRunner = replicatorRunner;
        }

        public CoordinatorWorker getCoordinator() {
            return coordinator;
        }

        public void setCoordinator(final CoordinatorWorker coordinator) {
            this.coordinator = coordinator;
        }

        public IdleStrategy getCoordinatorIdleStrategy() {
            return coordinatorIdleStrategy;
        }

        public void setCoordinatorIdleStrategy(final IdleStrategy coordinatorIdleStrategy) {
            this.coordinatorIdleStrategy = coordinatorIdleStrategy;
        }

        public ThreadFactory getCoordinatorThreadFactory() {
            return coordinatorThreadFactory;
        }

        public void setCoordinatorThreadFactory(final ThreadFactory coordinatorThreadFactory) {
            this.coordinatorThreadFactory = coordinatorThreadFactory;
        }

        public WorkerRunner getCoordinatorRunner() {
            return coordinatorRunner;
        }

        public void setCoordinatorRunner(final WorkerRunner coordinatorRunner) {
            this.coordinatorRunner = coordinatorRunner;
        }

        public CoordinatorClient getCoordinatorClient() {
            return coordinatorClient;
        }

        public void setCoordinatorClient(final CoordinatorClient coordinatorClient) {
            this.coordinatorClient = coordinatorClient;
        }

        public ClusteredService getService() {
            return service;
        }

        public void setService(final ClusteredService service) {
            this.service = service;
        }

        public IdleStrategy getServiceIdleStrategy() {
            return serviceIdleStrategy;
        }

        public void setServiceIdleStrategy(final IdleStrategy serviceIdleStrategy) {
            this.serviceIdleStrategy = serviceIdleStrategy;
        }

        public ThreadFactory getServiceThreadFactory() {
            return serviceThreadFactory;
        }

        public void setServiceThreadFactory(final ThreadFactory serviceThreadFactory) {
            this.serviceThreadFactory = serviceThreadFactory;
        }

        public ClusteredServiceWorker getServiceContainer() {
            return serviceContainer;
        }

        public void setServiceContainer(final ClusteredServiceWorker serviceContainer) {
            this.serviceContainer = serviceContainer;
        }

        public WorkerRunner getServiceRunner() {
            return serviceRunner;
        }

        public void setServiceRunner(final WorkerRunner serviceRunner) {
            this.serviceRunner = serviceRunner;
        }

        public IdleStrategy getSwapperIdleStrategy() {
            return swapperIdleStrategy;
        }

        public void setSwapperIdleStrategy(final IdleStrategy swapperIdleStrategy) {
            this.swapperIdleStrategy = swapperIdleStrategy;
        }

        public ThreadFactory getSwapperThreadFactory() {
            return swapperThreadFactory;
        }

        public void setSwapperThreadFactory(final ThreadFactory swapperThreadFactory) {
            this.swapperThreadFactory = swapperThreadFactory;
        }

        public WorkerRunner getSwapperRunner() {
            return swapperRunner;
        }

        public void setSwapperRunner(final WorkerRunner swapperRunner) {
            this.swapperRunner = swapperRunner;
        }

        /**
         * Checks the four required parts, then builds defaults in dependency order. Queues and
         * pointers come first, then the replicator, coordinator and service worker that share
         * them, and each runner after its worker, idle strategy and thread factory. Moving a block
         * above the ones it reads would pass nulls into the new object.
         */
        public void conclude() {
            // Objects.requireNonNull throws NullPointerException with the given message. These
            // four have no default, and the checks run before any default is created, so a failure
            // leaves the Context unchanged.
            java.util.Objects.requireNonNull(service, "Service is not specified");
            java.util.Objects.requireNonNull(journal, "Journal is not specified");
            java.util.Objects.requireNonNull(selector, "Selector is not specified");
            java.util.Objects.requireNonNull(transport, "Transport is not specified");
            //
            //  Defaults
            //
            if (toCoordinatorQueue == null) {
                // Each queue is a single object passed to both the replicator and the coordinator
                // contexts, so both workers use the same instance. 4096 is the argument given to
                // the SPSCRingBuffer constructor.
                this.toCoordinatorQueue = new SPSCRingBuffer(4096);
            }

            if (fromCoordinatorQueue == null) {
                this.fromCoordinatorQueue = new SPSCRingBuffer(4096);
            }

            // Pointers are created only when unset. commitPosition and replayIndicator go to both
            // the default replicator and the default service worker; appendIndicator goes to the
            // default replicator and to Cluster.
            if (commitPosition == null) {
                this.commitPosition = new UnsafeLongPointer();
            }

            if (replayIndicator == null) {
                this.replayIndicator = new UnsafeIntPointer();
            }

            if (appendIndicator == null) {
                this.appendIndicator = new UnsafeIntPointer();
            }

            // Built only when no replicator was set. A supplied replicator is used as is, and none
            // of the queues, pointers, transport or timings here are passed to it.
            if (replicator == null) {
                final Replicator.Context context = new Replicator.Context();

                context.setGroupId(groupId);
                context.setNodeId(nodeId);

                context.setToCoordinatorQueue(toCoordinatorQueue);
                context.setFromCoordinatorQueue(fromCoordinatorQueue);

                context.setTransport(transport);

                context.setJournal(journal);

                context.setCommitPosition(commitPosition);

                context.setReplayIndicator(replayIndicator);
                context.setAppendIndicator(appendIndicator);

                context.setStartupTimeout(startupTimeout);
                context.setLivenessTimeout(livenessTimeout);
                context.setConnectInterval(connectInterval);
                context.setHeartbeatInterval(heartbeatInterval);

                this.replicator = new Replicator(context);
            }

            if (replicatorIdleStrategy == null) {
                this.replicatorIdleStrategy = new BackoffIdleStrategy();
            }

            if (replicatorThreadFactory == null) {
                this.replicatorThreadFactory = new NamedThreadFactory("replicator");
            }

            // A supplied runner replaces this default; in that case the replicator, idle strategy
            // and thread factory set above are not used by any runner built here.
            if (replicatorRunner == null) {
                this.replicatorRunner = new WorkerRunner(
                        replicatorThreadFactory, replicator, replicatorIdleStrategy, LoggingExceptionHandler.DEFAULT
                );
            }

            // The coordinator shares the two queues with the default replicator. coordinatorClient
            // is passed as set, since conclude has no default for it.
            if (coordinator == null) {
                final CoordinatorContext context = new CoordinatorContext();

                context.setToCoordinatorQueue(toCoordinatorQueue);
                context.setFromCoordinatorQueue(fromCoordinatorQueue);

                context.setCoordinatorClient(coordinatorClient);

                this.coordinator = new CoordinatorWorker(context);
            }

            if (coordinatorIdleStrategy == null) {
                this.coordinatorIdleStrategy = new BackoffIdleStrategy();
            }

            if (coordinatorThreadFactory == null) {
                this.coordinatorThreadFactory = new NamedThreadFactory("coordinator");
            }

            if (coordinatorRunner == null) {
                this.coordinatorRunner = new WorkerRunner(
                        coordinatorThreadFactory, coordinator, coordinatorIdleStrategy, LoggingExceptionHandler.DEFAULT
                );
            }

            if (serviceIdleStrategy == null) {
                this.serviceIdleStrategy = new BackoffIdleStrategy();
            }

            if (serviceThreadFactory == null) {
                this.serviceThreadFactory = new NamedThreadFactory("clustered-service");
            }

            // The service worker receives nodeId, the journal, the selector and the commit and
            // replay pointers, so it works on the same journal and pointers as the default
            // replicator.
            if (serviceContainer == null) {
                this.serviceContainer = new ClusteredServiceWorker(
                        nodeId, service, journal, selector, commitPosition, replayIndicator
                );
            }

            if (serviceRunner == null) {
                this.serviceRunner = new WorkerRunner(
                        serviceThreadFactory, serviceContainer, serviceIdleStrategy, LoggingExceptionHandler.DEFAULT
                );
            }

            if (swapperIdleStrategy == null) {
                // The swapper idles with a SleepingIdleStrategy given 16_000_000, while the other
                // three runners default to BackoffIdleStrategy.
                this.swapperIdleStrategy = new SleepingIdleStrategy(16_000_000);
            }

            if (swapperThreadFactory == null) {
                this.swapperThreadFactory = new NamedThreadFactory("journal-swapper");
            }

            // The JournalSwapperWorker is created only inside this branch, so a supplied
            // swapperRunner gets no swapper worker from here.
            if (swapperRunner == null) {
                final JournalSwapperWorker swapperWorker = new JournalSwapperWorker(journal);

                this.swapperRunner = new WorkerRunner(
                        swapperThreadFactory, swapperWorker, swapperIdleStrategy, LoggingExceptionHandler.DEFAULT
                );
            }
        }
    }
}
