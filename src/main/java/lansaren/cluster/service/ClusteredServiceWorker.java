/*
 * Runs a clustered service through a small state machine driven by doWork. It waits in INITIAL
 * until the shared replay indicator reads REPLAY_BEGIN, then replays the stored journal through a
 * JournalLoader. When the loader is exhausted it moves to the duty cycle, which reads live journal
 * messages up to the commit position between the service's doFirst and doLast hooks. Shutdown is
 * cooperative: deactivate raises a flag and signals the service, and active turns false only once
 * the service also both wants to close and is ready to close.
 */
package lansaren.cluster.service;

import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.image.JournalConsumer;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.Worker;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.pointer.IntPointer;
import lansaren.anvil.util.pointer.LongPointer;
import lansaren.cluster.ClusterRole;
import lansaren.cluster.message.ClusterNodeStatusEventDecoder;
import lansaren.cluster.message.ClusterNodeStatusEvent;
import lansaren.cluster.message.MutableClusterNodeStatusEvent;
import lansaren.cluster.replicator.ReplayIndicator;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.Objects;

/**
 * <pre>
 * Basic worker cycle implemented by choreography of calling diverse hydra core components like ClusteredService or
 * Journal reader/writers etc.
 * <br>
 *
 */
public class ClusteredServiceWorker implements Worker {
    private static final Log LOG = LogFactory.getLog(ClusteredServiceWorker.class);

    /**
     * The maximum number of messages, which will be read from the in-memory journal in one duty cycle.
     */
    protected final int LIVE_MESSAGES_LIMIT = 8096;

    /**
     * Method references are stored once in fields, so each read call receives the same handler
     * object instead of a new one per cycle.
     */
    private final MessageHandler historicalMessageHandler = this::onHistoricalMessage;
    private final MessageHandler liveMessageHandler = this::onLiveMessage;
    private final ClusterNodeStatusEventDecoder nodeStatusEventDecoder = new ClusterNodeStatusEventDecoder();

    @Alphanumeric
    private final long nodeId;
    private final ClusteredService service;
    private final JournalImage journal;
    private final JournalSnapshotSelector selector;
    private final JournalConsumer journalConsumer;
    private final LongPointer commitPosition;
    private final IntPointer replayIndicator;

    private JournalLoader journalLoader;
    private State state = State.INITIAL;
    /**
     * Written by deactivate and read by active; volatile so a write made on another thread is seen
     * by the worker loop.
     */
    private volatile boolean closeSignal;

    public ClusteredServiceWorker(
            @Alphanumeric long nodeId,
            ClusteredService service,
            JournalImage journal,
            JournalSnapshotSelector selector,
            LongPointer commitPosition,
            IntPointer replayIndicator) {

        this.nodeId = nodeId;
        // Service, journal and commitPosition are rejected if null; selector and replayIndicator
        // are stored without a check.
        this.service = Objects.requireNonNull(service);
        this.journal = Objects.requireNonNull(journal);
        this.selector = selector;
        // The live consumer reads the same journal image whose directory the replay loader is
        // later built from.
        this.journalConsumer = new JournalConsumer(journal);
        this.commitPosition = Objects.requireNonNull(commitPosition);
        this.replayIndicator = replayIndicator;
    }

    public void onOpen() {
        this.service.open();
    }

    public void onClose() {
        // May be entered from any state; when closing mid-replay, onStateTransition also closes
        // the open loader.
        goToState(State.CLOSED);
        CloseHelper.close(service);
    }

    public int doWork() {
        return onStateMachine();
    }

    public boolean active() {
        // returns true until closeSignal is raised and service is ready to close:
        // ClusteredService logic finishes its processing and ready to terminate
        boolean canClose = closeSignal && service.wantsToClose() && service.readyToClose();
        return !canClose;
    }

    public void deactivate() {
        LOG.trace("Clustered service worker deactivating Ember OMS core");
        this.closeSignal = true;
        this.service.signalToClose();
    }

    protected enum State {
        INITIAL,
        REPLAYING,
        DUTY_CYCLE,
        CLOSED
    }

    /**
     * Returns 1 so a state change counts as work done when callers return it straight from doWork.
     */
    protected int goToState(State newState) {
        State oldState = this.state;
        this.state = newState;
        LOG.info("Clustered service worker changed state from %s to %s.").with(oldState).with(newState);
        onStateTransition(oldState, newState);
        return 1;
    }

    protected void onStateTransition(State oldState, State newState) {
        // The loader is closed whenever REPLAYING is left, whether for DUTY_CYCLE, after a replay
        // error or from onClose.
        if (oldState == State.REPLAYING) {
            CloseHelper.close(this.journalLoader);
            this.journalLoader = null;
        }

        switch (newState) {
            case REPLAYING:
                this.journalLoader = new JournalLoader(this.journal.directory(), this.selector);
                this.service.onReplayBegin();
                break;
            case DUTY_CYCLE:
                // REPLAY_END is published with an ordered write before the service is told replay
                // has ended.
                this.replayIndicator.setOrdered(ReplayIndicator.REPLAY_END);
                this.service.onReplayEnd();
                break;

            default:
                // do nothing on entry to other states
                break;
        }
    }

    protected int onStateMachine() {
        switch (this.state) {
            case REPLAYING:
                return onReplayingState();
            case DUTY_CYCLE:
                return onDutyCycleState();
            case INITIAL:
                return onInitialState();
            case CLOSED:
                return 0;

            default:
                throw new IllegalStateException("Illegal state: " + this.state);
        }
    }

    protected int onInitialState() {
        // INITIAL polls the indicator and reports no work until replay begins; there is no direct
        // path from INITIAL to DUTY_CYCLE.
        if (this.replayIndicator.getVolatile() == ReplayIndicator.REPLAY_BEGIN) {
            return goToState(State.REPLAYING);
        }
        return 0;
    }

    protected int onReplayingState() {
        try {
            // A result of -1 means the journal is exhausted; any other value is reported as this
            // cycle's work.
            int result = this.journalLoader.read(this.historicalMessageHandler);
            if (result != -1) {
                return result;
            }

            return goToState(State.DUTY_CYCLE);

        } catch (Throwable e) {
            // Any throwable, including one raised by the service while handling a replayed
            // message, flags ERROR and closes the worker, after which each cycle returns 0.
            this.replayIndicator.setOrdered(ReplayIndicator.ERROR);
            LOG.error("Error replaying journal: %s").with(e);
            return goToState(State.CLOSED);
        }
    }

    protected int onDutyCycleState() {
        int workDone = 0;
        try {
            workDone += service.doFirst();
            // At most LIVE_MESSAGES_LIMIT messages are read, none past the commit position, which
            // is read with volatile semantics.
            workDone += this.journalConsumer.read(this.liveMessageHandler, LIVE_MESSAGES_LIMIT, this.commitPosition.getVolatile());
            // doLast receives the running total, e.g. doFirst returning 1 and 5 messages read
            // gives doLast(6).
            workDone += service.doLast(workDone);
        } catch (Throwable th) {
            // A failure still counts as work and leaves the state unchanged, so the next cycle
            // retries the duty cycle.
            workDone += 1;
            LOG.warn("Service threw an exception: %s").with(th);
        }

        return workDone;
    }

    protected void onHistoricalMessage(int messageType, Buffer buffer, int offset, int length) {
        if (messageType == ClusterNodeStatusEvent.MESSAGE_TYPE || messageType == 7) {
            // Cluster node status events (type 10) and type 7 messages are not passed to the service during replay
            return;
        }

        this.service.onMessage(messageType, buffer, offset, length);
    }

    protected void onLiveMessage(int messageType, Buffer buffer, int offset, int length) {
        // Filtering differs from replay: here status events reach onRoleChange and type 7 messages
        // are passed to onMessage.
        if (messageType == ClusterNodeStatusEvent.MESSAGE_TYPE) {
            // Receive a node status event, update node role
            MutableClusterNodeStatusEvent clusterNodeStatusEvent = this.nodeStatusEventDecoder.decode(buffer, offset);

            // A role is pushed on every status event even if unchanged: MASTER when this node's id
            // equals the leader id, otherwise SLAVE.
            this.service.onRoleChange(this.nodeId == clusterNodeStatusEvent.getLeaderNodeId() ?
                    ClusterRole.MASTER : ClusterRole.SLAVE);
        } else if (messageType != 2) {
            // Type 2 messages are not passed to the service
            this.service.onMessage(messageType, buffer, offset, length);
        }
    }
}
