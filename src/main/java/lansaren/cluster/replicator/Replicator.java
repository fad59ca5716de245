/*
 * Runs one node's replication state machine. It registers with a coordinator, waits for journal
 * replay to finish, takes a leader or follower role, then streams journal blocks from master to
 * slave over a transport and turns the slave's acknowledged positions into the shared commit
 * position. doWork drives everything: each call dispatches on the current state, and the
 * coordinator and transport callbacks are reached through receive calls made by those state
 * handlers, because both the coordinator proxy and the transport are handed this object as their
 * handler. State, appendPosition, term and the send/receive timestamps are therefore read and
 * written on the doWork thread. Other components see progress only through the commit position,
 * replay indicator and append indicator pointers.
 */
package lansaren.cluster.replicator;

import lansaren.anvil.journal.JournalException;
import lansaren.anvil.journal.image.JournalAdjuster;
import lansaren.anvil.journal.image.JournalConsumer;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.Worker;
import lansaren.anvil.util.concurrent.buffer.ControlAction;
import lansaren.anvil.util.concurrent.buffer.ControlledBlockHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.pointer.IntPointer;
import lansaren.anvil.util.pointer.LongPointer;
import lansaren.cluster.coordinator.message.RegisterNodeResponse;
import lansaren.cluster.coordinator.message.ServerRole;
import lansaren.cluster.coordinator.message.SetServerRoleEvent;
import lansaren.cluster.replicator.transport.Transport;
import lansaren.cluster.replicator.transport.TransportMessageHandler;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.Objects;

/**
 * Acts as the worker loop, the transport message handler and the coordinator message handler at
 * once, so every callback below can change the state directly.
 */
public class Replicator implements TransportMessageHandler, CoordinatorMessageHandler, Worker {

    protected static final Log LOG = LogFactory.getLog(Replicator.class);

    /**
     * Most journal blocks streamed to the slave in one doWork call, passed as the count limit to
     * blockPeek.
     */
    protected static final int APPENDS_LIMIT = 16;
    /**
     * Most transport messages handled in one receive call while connected, on both master and
     * slave.
     */
    protected static final int ACKS_LIMIT = 32;

    /**
     * Method reference built once so every blockPeek call reuses the same handler instance.
     */
    protected final ControlledBlockHandler appendMessageHandler = this::doAppendMessage;

    protected final EpochClock epochClock;
    /**
     * Comes from the same context clock as epochClock; this one times the startup deadline,
     * liveness and send/receive stamps, while epochClock goes to the journal appender.
     */
    protected final EpochClock cachedEpochClock;

    protected final JournalImage journal;
    protected final JournalAppender journalAppender;
    protected final JournalConsumer journalConsumer;
    /**
     * Shared commit position: the master sets it from slave acks, the slave sets it to its own
     * append position, and standalone MASTER sets it to Long.MAX_VALUE.
     */
    protected final LongPointer commitPosition;
    protected final IntPointer replayIndicator;
    protected final IntPointer appendIndicator;

    protected final CoordinatorProxy coordinatorProxy;

    protected final Transport transport;
    protected final int maxTransportPayload;

    protected final long groupId;
    protected final long nodeId;

    protected final long startupTimeout;
    protected final long livenessTimeout;
    protected final long connectInterval;
    protected final long heartbeatInterval;

    /**
     * Changed only through goToState, so each change is logged and runs its entry actions.
     */
    protected State state = State.INITIAL;

    /**
     * Long.MIN_VALUE lets the first "last + interval <= now" check pass at once; e.g.
     * Long.MIN_VALUE + 1000 is still far below any real time, and adding a positive interval
     * cannot overflow.
     */
    protected long startupDeadline = Long.MIN_VALUE;
    protected long timeOfLastSend = Long.MIN_VALUE;
    /**
     * Set to the current time just before entering MASTER_WITH_SLAVE or SLAVE_WITH_MASTER, so the
     * liveness timer starts at connect time, not at Long.MIN_VALUE.
     */
    protected long timeOfLastReceive = Long.MIN_VALUE;

    /**
     * On the master, the next journal position to stream; on the slave, the end of what it has
     * appended. Both start at the commit position, which conclude sets to the journal consumer
     * position.
     */
    protected long appendPosition;
    /**
     * Term from the latest SetServerRoleEvent, written into the cluster node status events
     * appended to the journal.
     */
    protected int term = Integer.MIN_VALUE;

    /**
     * Volatile because deactivate may be called from another thread; doWork reads it at the start
     * of each call.
     */
    protected volatile boolean closeSignal;

    public Replicator(final Context context) {
        // Must come first: it fills in the default clock, checks the journal and transport, and
        // resets the shared pointers that are read just below.
        context.conclude();

        groupId = context.getGroupId();
        nodeId = context.getNodeId();

        epochClock = context.getEpochClock();
        cachedEpochClock = context.getEpochClock();

        journal = context.getJournal();
        journalAppender = new JournalAppender(journal, epochClock);
        journalConsumer = new JournalConsumer(journal);
        commitPosition = context.getCommitPosition();
        appendPosition = commitPosition.getWeak();
        replayIndicator = context.getReplayIndicator();
        appendIndicator = context.getAppendIndicator();

        coordinatorProxy = new CoordinatorProxy(
                context.getToCoordinatorQueue(),
                context.getFromCoordinatorQueue(),
                this);

        transport = context.getTransport();
        maxTransportPayload = transport.maxPayloadLength();

        startupTimeout = context.getStartupTimeout();
        livenessTimeout = context.getLivenessTimeout();
        connectInterval = context.getConnectInterval();
        heartbeatInterval = context.getHeartbeatInterval();
    }

    public void onOpen() {
    }

    public void onClose() {
    }

    /**
     * Returns how much work was done. Any throwable from a handler or callback is caught and moves
     * the node to CLOSING. Worked example: closeSignal set while in MASTER gives 1 for the move to
     * CLOSING, then the CLOSING handler moves to CLOSED for another 1, so the call returns 2 and
     * active turns false.
     */
    public int doWork() {
        int workDone = 0;

        try {
            if (closeSignal)
                workDone += onCloseSignal();

            workDone += onStateMachine();
        } catch (final Throwable e) {
            workDone += onError(e);
        }

        return workDone;
    }

    /**
     * Stays true through CLOSING; only the CLOSED state ends the worker.
     */
    public boolean active() {
        return state != State.CLOSED;
    }

    public void deactivate() {
        closeSignal = true;
    }

    /**
     * Ignores repeated close signals once closing has begun, so the entry actions of CLOSING run
     * only once.
     */
    protected int onCloseSignal() {
        if (state == State.CLOSING || state == State.CLOSED)
            return 0;
        else
            return goToState(State.CLOSING);
    }

    /**
     * Errors raised while already closing are only logged, so the shutdown entry actions are not
     * repeated.
     */
    protected int onError(final Throwable e) {
        LOG.error("Closing due to error: %s").with(e);

        if (state == State.CLOSING || state == State.CLOSED)
            return 0;
        else
            return goToState(State.CLOSING);
    }

    protected enum State {
        INITIAL,
        REGISTERING,
        BOOTSTRAP,
        CANDIDATE,
        MASTER_WAITING_FOR_SLAVE,
        MASTER_WITH_SLAVE,
        MASTER_WITHOUT_SLAVE,
        SLAVE_CONNECTING_TO_MASTER,
        SLAVE_WITH_MASTER,
        SLAVE_WITHOUT_MASTER,
        MASTER,
        CLOSING,
        CLOSED,
    }

    /**
     * Returns 1 so a transition always counts as work. The new state is assigned before the entry
     * actions run, so anything they trigger already sees the new state.
     */
    protected int goToState(final State newState) {
        final State oldState = state;

        state = newState;

        LOG.info("Replicator changed state from %s to %s.")
                .with(oldState)
                .with(newState);

        onStateTransition(oldState, newState);

        return 1;
    }

    /**
     * Entry actions keyed only on the new state, apart from MASTER, which also checks where it
     * came from. INITIAL, BOOTSTRAP's exit and CLOSED have no actions here.
     */
    protected void onStateTransition(final State oldState, final State newState) {
        switch (newState) {
            case REGISTERING:
                // The registration carries the journal consumer position, so the coordinator
                // learns how far this node's journal reaches.
                coordinatorProxy.sendRegisterNodeRequest(groupId, nodeId, journal.consumerPositionPointer().getWeak());
                break;
            case BOOTSTRAP:
                // Tells the replay side to start; onBootstrapState then polls the same indicator
                // for the outcome.
                replayIndicator.setOrdered(ReplayIndicator.REPLAY_BEGIN);
                break;
            case CANDIDATE:
                coordinatorProxy.sendServerIsReadyEvent();
                break;
            case SLAVE_CONNECTING_TO_MASTER:
            case MASTER_WAITING_FOR_SLAVE:
                // Both connecting states open the transport and arm one deadline from now; e.g.
                // with the default 300000 timeout at time 10000 the deadline is 310000.
                transport.open();
                startupDeadline = cachedEpochClock.time() + startupTimeout;
                break;
            case MASTER_WITH_SLAVE:
                // The master starts accepting appends and writes a status event with the current
                // term into the journal, so it is the first thing streamed to the new slave.
                appendIndicator.setOrdered(AppendIndicator.ALLOWED);
                journalAppender.appendClusterNodeStatusEvent(groupId, nodeId, term);
                coordinatorProxy.sendConnectedToFollowerEvent();
                break;
            case MASTER_WITHOUT_SLAVE:
                coordinatorProxy.sendLostConnectionToFollowerEvent();
                break;
            case SLAVE_WITH_MASTER:
                coordinatorProxy.sendConnectedToLeaderEvent();
                break;
            case SLAVE_WITHOUT_MASTER:
                coordinatorProxy.sendLostConnectionToLeaderEvent();
                break;
            case MASTER:
                // Without a slave nothing needs acknowledging, so the commit position is set to
                // Long.MAX_VALUE and the transport closes. The status event is written only when a
                // former follower takes over from SLAVE_WITHOUT_MASTER.
                commitPosition.setOrdered(Long.MAX_VALUE);
                appendIndicator.setOrdered(AppendIndicator.ALLOWED);
                transport.close();
                if (oldState == State.SLAVE_WITHOUT_MASTER)
                    journalAppender.appendClusterNodeStatusEvent(groupId, nodeId, term);
                break;
            case CLOSING:
                // Closing the transport and asking the coordinator to shut down happen once, on
                // entry; the CLOSING handler itself only moves on to CLOSED.
                transport.close();
                coordinatorProxy.sendCoordinatorShutdownRequest();
                break;
        }
    }

    /**
     * One handler per state per doWork call; CLOSED does nothing, and an unlisted state throws,
     * which doWork turns into CLOSING.
     */
    protected int onStateMachine() {
        switch (state) {
            case REGISTERING:
                return onRegisteringState();
            case BOOTSTRAP:
                return onBootstrapState();
            case CANDIDATE:
                return onCandidateState();
            case SLAVE_CONNECTING_TO_MASTER:
                return onSlaveConnectingToMaster();
            case MASTER_WAITING_FOR_SLAVE:
                return onMasterWaitingForSlaveState();
            case MASTER_WITH_SLAVE:
                return onMasterWithSlaveState();
            case MASTER_WITHOUT_SLAVE:
                return onMasterWithoutSlaveState();
            case SLAVE_WITH_MASTER:
                return onSlaveWithMasterState();
            case SLAVE_WITHOUT_MASTER:
                return onSlaveWithoutMasterState();
            case MASTER:
                return onMasterState();
            case CLOSING:
                return onClosingState();
            case INITIAL:
                return onInitialState();
            case CLOSED:
                return 0;
            default:
                throw new IllegalStateException("Illegal state: " + state);
        }
    }

    /**
     * The first doWork call only moves to REGISTERING, whose entry action sends the registration.
     */
    protected int onInitialState() {
        return goToState(State.REGISTERING);
    }

    /**
     * Waits for onRegisterNodeResponse, which the proxy delivers during this receive.
     */
    protected int onRegisteringState() {
        return coordinatorProxy.receive();
    }

    /**
     * Volatile read so the replay side's last write is seen; any value besides REPLAY_END or ERROR
     * keeps the node waiting with no work done.
     */
    protected int onBootstrapState() {
        final int replayIndicator = this.replayIndicator.getVolatile();

        if (replayIndicator == ReplayIndicator.REPLAY_END)
            return goToState(State.CANDIDATE);
        else if (replayIndicator == ReplayIndicator.ERROR)
            return goToState(State.CLOSING);
        else
            return 0;
    }

    /**
     * Waits for onSetServerRoleEvent to assign a role.
     */
    protected int onCandidateState() {
        return coordinatorProxy.receive();
    }

    protected int onMasterWaitingForSlaveState() {
        // The deadline is checked before receiving, so a late join request after expiry is never
        // handled.
        if (startupDeadline <= cachedEpochClock.time()) {
            LOG.warn("Startup timeout expired. Slave hasn't come up.");
            return goToState(State.CLOSING);
        }

        // One message at a time, since onJoinRequest returns BREAK after a join.
        return transport.receive(this, 1);
    }

    protected int onMasterWithSlaveState() {
        // Acks refresh timeOfLastReceive; e.g. with the default 5000 liveness timeout, a last ack
        // at 1000 and now 6000 gives 6000 <= 6000 and the master drops to MASTER_WITHOUT_SLAVE.
        if (timeOfLastReceive + livenessTimeout <= cachedEpochClock.time())
            return goToState(State.MASTER_WITHOUT_SLAVE);

        int workDone = 0;

        // Streams up to APPENDS_LIMIT blocks, each at most one transport payload, from
        // appendPosition; the returned position becomes the new appendPosition.
        final long newAppendPosition = journalConsumer.blockPeek(
                appendMessageHandler,
                appendPosition,
                APPENDS_LIMIT,
                maxTransportPayload);

        if (newAppendPosition != appendPosition) {
            appendPosition = newAppendPosition;
            workDone++;
        } else if (timeOfLastSend + heartbeatInterval <= cachedEpochClock.time() && sendAppendRequest()) {
            workDone++;
        }

        // Acks are read after sending, and each updates the commit position through onAckEvent.
        workDone += transport.receive(this, ACKS_LIMIT);
        return workDone;
    }

    /**
     * Waits for the coordinator to promote this node to standalone MASTER.
     */
    protected int onMasterWithoutSlaveState() {
        return coordinatorProxy.receive();
    }

    protected int onSlaveConnectingToMaster() {
        if (startupDeadline <= cachedEpochClock.time()) {
            LOG.warn("Startup timeout expired. Slave can't join to Master.");
            return goToState(State.CLOSING);
        }

        int progress = 0;

        // The join request is resent every connectInterval until a join response arrives or the
        // startup deadline ends the attempt.
        if (timeOfLastSend + connectInterval <= cachedEpochClock.time() && sendJoinRequest())
            progress++;

        progress += transport.receive(this, 1);
        return progress;
    }

    protected int onSlaveWithMasterState() {
        if (timeOfLastReceive + livenessTimeout <= cachedEpochClock.time())
            return goToState(State.SLAVE_WITHOUT_MASTER);

        // Appends and heartbeats are applied first, so the ack sent next reports the position
        // reached in this same call.
        int progress = transport.receive(this, ACKS_LIMIT);

        // Acks go out after any received traffic, or as a heartbeat once the interval has passed;
        // a failed send leaves timeOfLastSend unchanged, so it is tried again next call.
        if ((progress > 0 || timeOfLastSend + heartbeatInterval <= cachedEpochClock.time()) &&
                sendAckEvent(appendPosition)) {
            progress++;
        }

        return progress;
    }

    /**
     * Waits for the coordinator to promote this node to standalone MASTER.
     */
    protected int onSlaveWithoutMasterState() {
        return coordinatorProxy.receive();
    }

    /**
     * Standalone master has no peer to serve, so each call does nothing.
     */
    protected int onMasterState() {
        return 0;
    }

    /**
     * Lasts exactly one doWork call; the shutdown itself happened in the CLOSING entry actions.
     */
    protected int onClosingState() {
        return goToState(State.CLOSED);
    }

    /**
     * CONTINUE only when the transport took the block; ABORT when it was refused, so blockPeek
     * stops at this block.
     */
    protected ControlAction doAppendMessage(final long position, final Buffer buffer, final int offset, final int length) {
        return sendAppendRequest(position, buffer, offset, length) ? ControlAction.CONTINUE : ControlAction.ABORT;
    }

    @Override
    public void onRegisterNodeResponse(final RegisterNodeResponse response) {
        // Checked only when assertions are on; a failed registration goes straight to CLOSING.
        assert state == State.REGISTERING;

        if (response.isSuccess())
            goToState(State.BOOTSTRAP);
        else
            goToState(State.CLOSING);
    }

    @Override
    public void onSetServerRoleEvent(final SetServerRoleEvent event) {
        // The term is stored before the role is checked, even when the role then leads to CLOSING.
        term = event.getTerm();

        final ServerRole role = event.getServerRole();

        // LEADER from CANDIDATE starts a master that waits for a slave; from either "without"
        // state it becomes a standalone MASTER; from any other state the node closes.
        if (role == ServerRole.LEADER) {
            switch (state) {
                case CANDIDATE:
                    goToState(State.MASTER_WAITING_FOR_SLAVE);
                    break;
                case MASTER_WITHOUT_SLAVE:
                case SLAVE_WITHOUT_MASTER:
                    goToState(State.MASTER);
                    break;
                default: {
                    LOG.error("Received ServerRole.LEADER in state: %s").with(state);
                    goToState(State.CLOSING);
                    break;
                }
            }
        } else if (role == ServerRole.FOLLOWER) {
            assert state == State.CANDIDATE : state;
            goToState(State.SLAVE_CONNECTING_TO_MASTER);
        } else if (role == ServerRole.INVALID) {
            LOG.error("Received ServerRole.INVALID in state: %s").with(state);
            goToState(State.CLOSING);
        } else {
            // The exception leaves through the coordinator receive call and reaches doWork's
            // catch, which moves the node to CLOSING.
            throw new IllegalArgumentException("Invalid new server role: " + role);
        }
    }

    @Override
    public ControlAction onJoinRequest(final long lastPosition) {
        // Join requests are handled only while waiting for a slave; a repeat after the slave has
        // joined gets no reply.
        if (state == State.MASTER_WAITING_FOR_SLAVE) {
            // The slave may join only when its last journal position equals the master's
            // appendPosition, so streaming continues without a gap.
            if (appendPosition == lastPosition) {
                // If the accepting response can't be sent, the master stays waiting and the
                // slave's next join request retries it.
                if (sendJoinResponse(true)) {
                    timeOfLastReceive = cachedEpochClock.time();
                    goToState(State.MASTER_WITH_SLAVE);
                }
            } else {
                sendJoinResponse(false);
            }
        }

        // BREAK ends the current receive call after a join message.
        return ControlAction.BREAK;
    }

    @Override
    public ControlAction onJoinResponse(final long lastPosition, final boolean ok) {
        // A refusal only logs, so the slave stays connecting, keeps resending joins and closes
        // when the startup deadline passes.
        if (state == State.SLAVE_CONNECTING_TO_MASTER) {
            if (ok) {
                timeOfLastReceive = cachedEpochClock.time();
                goToState(State.SLAVE_WITH_MASTER);
            } else {
                LOG.error("Can't connect to master. Journal positions don't match: master=%s, slave=%s.")
                        .with(lastPosition)
                        .with(appendPosition);
            }
        }

        return ControlAction.BREAK;
    }

    @Override
    public ControlAction onAckEvent(final long newPosition) {
        // The slave's acked append position becomes the commit position, and the ack also counts
        // as liveness.
        if (state == State.MASTER_WITH_SLAVE) {
            commitPosition.setOrdered(newPosition);
            timeOfLastReceive = cachedEpochClock.time();
        }
        return ControlAction.CONTINUE;
    }

    @Override
    public ControlAction onAppendRequest(final long position, final Buffer block, final int blockOffset, final int blockLength) {
        // Appends are applied only at exactly the slave's current appendPosition; blocks at any
        // other position are skipped and do not refresh liveness.
        if (state == State.SLAVE_WITH_MASTER && this.appendPosition == position) {
            // An empty block is a heartbeat: it appends nothing but still refreshes
            // timeOfLastReceive below.
            if (blockLength > 0) {
                final long appendPosition = journalAppender.appendBlock(position, block, blockOffset, blockLength);

                assert this.appendPosition <= appendPosition;

                // The appender made no progress, so ABORT is returned without moving positions or
                // refreshing liveness.
                if (this.appendPosition == appendPosition)
                    return ControlAction.ABORT;
                else {
                    this.appendPosition = appendPosition;
                    // On the slave the appended end is the commit position; e.g. if appendBlock
                    // returns 4608 from 4096, both become 4608 and the next ack reports 4608.
                    commitPosition.setOrdered(appendPosition);
                }
            }

            timeOfLastReceive = cachedEpochClock.time();
        }

        return ControlAction.CONTINUE;
    }

    /**
     * Each send helper stamps timeOfLastSend only on success, so connect and heartbeat timers
     * reset only after the transport accepted a message.
     */
    protected boolean sendJoinRequest() {
        final boolean sent = transport.sendJoinRequest(appendPosition);

        if (sent)
            timeOfLastSend = cachedEpochClock.time();

        return sent;
    }

    protected boolean sendJoinResponse(final boolean ok) {
        final boolean sent = transport.sendJoinResponse(appendPosition, ok);

        if (sent)
            timeOfLastSend = cachedEpochClock.time();

        return sent;
    }

    protected boolean sendAckEvent(final long newPosition) {
        final boolean sent = transport.sendAckEvent(newPosition);

        if (sent)
            timeOfLastSend = cachedEpochClock.time();

        return sent;
    }

    /**
     * Sends only appendPosition with no block data, which the slave treats as a heartbeat.
     */
    protected boolean sendAppendRequest() {
        final boolean sent = transport.sendAppendRequest(appendPosition);

        if (sent)
            timeOfLastSend = cachedEpochClock.time();

        return sent;
    }

    protected boolean sendAppendRequest(final long position, final Buffer block, final int blockOffset, final int blockLength) {
        final boolean sent = transport.sendAppendRequest(position, block, blockOffset, blockLength);

        if (sent)
            timeOfLastSend = cachedEpochClock.time();

        return sent;
    }

    /**
     * Holds settings for the constructor; the constructor calls conclude, which supplies a default
     * clock, checks the journal and transport, and resets the shared pointers.
     */
    public static class Context {

        protected long groupId;
        protected long nodeId;

        protected EpochClock epochClock;

        protected RingBuffer toCoordinatorQueue;
        protected RingBuffer fromCoordinatorQueue;

        protected JournalImage journal;
        protected LongPointer commitPosition;
        protected IntPointer replayIndicator;
        protected IntPointer appendIndicator;

        protected Transport transport;

        /**
         * Defaults, in the epoch clock's units: startup 300000, liveness 5000, connect and
         * heartbeat 1000.
         */
        protected long startupTimeout = 300000L;
        protected long livenessTimeout = 5000L;
        protected long connectInterval = 1000L;
        protected long heartbeatInterval = 1000L;

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public long getNodeId() {
            return nodeId;
        }

        public void setNodeId(long nodeId) {
            this.nodeId = nodeId;
        }

        public EpochClock getEpochClock() {
            return epochClock;
        }

        public void setEpochClock(EpochClock epochClock) {
            this.epochClock = epochClock;
        }

        public JournalImage getJournal() {
            return journal;
        }

        public void setJournal(JournalImage journal) {
            this.journal = journal;
        }

        public LongPointer getCommitPosition() {
            return commitPosition;
        }

        public void setCommitPosition(LongPointer commitPosition) {
            this.commitPosition = commitPosition;
        }

        public IntPointer getReplayIndicator() {
            return replayIndicator;
        }

        public void setReplayIndicator(IntPointer replayIndicator) {
            this.replayIndicator = replayIndicator;
        }

        public IntPointer getAppendIndicator() {
            return appendIndicator;
        }

        public void setAppendIndicator(IntPointer appendIndicator) {
            this.appendIndicator = appendIndicator;
        }

        public RingBuffer getToCoordinatorQueue() {
            return toCoordinatorQueue;
        }

        public void setToCoordinatorQueue(RingBuffer toCoordinatorQueue) {
            this.toCoordinatorQueue = toCoordinatorQueue;
        }

        public RingBuffer getFromCoordinatorQueue() {
            return fromCoordinatorQueue;
        }

        public void setFromCoordinatorQueue(RingBuffer fromCoordinatorQueue) {
            this.fromCoordinatorQueue = fromCoordinatorQueue;
        }

        public Transport getTransport() {
            return transport;
        }

        public void setTransport(Transport transport) {
            this.transport = transport;
        }

        public long getStartupTimeout() {
            return startupTimeout;
        }

        public void setStartupTimeout(long startupTimeout) {
            this.startupTimeout = startupTimeout;
        }

        public long getConnectInterval() {
            return connectInterval;
        }

        public void setConnectInterval(long connectInterval) {
            this.connectInterval = connectInterval;
        }

        public long getHeartbeatInterval() {
            return heartbeatInterval;
        }

        public void setHeartbeatInterval(long heartbeatInterval) {
            this.heartbeatInterval = heartbeatInterval;
        }

        public long getLivenessTimeout() {
            return livenessTimeout;
        }

        public void setLivenessTimeout(long livenessTimeout) {
            this.livenessTimeout = livenessTimeout;
        }

        /**
         * Must run before the Context is used, and the constructor calls it. A null clock falls
         * back to the system clock; each other reference is checked for null.
         */
        public void conclude() {
            if (epochClock == null)
                epochClock = SystemEpochClock.INSTANCE;

            Objects.requireNonNull(journal);
            Objects.requireNonNull(toCoordinatorQueue, "To coordinator queue is not specified");
            Objects.requireNonNull(fromCoordinatorQueue, "From coordinator queue is not specified");
            Objects.requireNonNull(commitPosition, "Commit position is not specified");
            Objects.requireNonNull(replayIndicator, "Replay indicator is not specified");
            Objects.requireNonNull(appendIndicator, "Append indicator is not specified");
            Objects.requireNonNull(transport, "Transport is not specified");

            // Both limits are read before the journal is adjusted; a transport that cannot carry
            // the largest journal message is rejected.
            final int maxTransportMessageLength = transport.maxMessageLength();
            final int maxJournalMessageLength = journal.maxMessageLength();

            JournalAdjuster.adjust(journal);

            if (maxTransportMessageLength < maxJournalMessageLength) {
                throw new IllegalArgumentException("Max transport message length: " + maxTransportMessageLength +
                        " less max journal message length: " + maxJournalMessageLength +
                        ". A message may not fit into transport");
            }

            // Positions are read after the adjustment, and they must match; e.g. producer 8192
            // with consumer 4096 throws JournalException.
            final long producerPosition = journal.producerPosition();
            final long consumerPosition = journal.consumerPosition();

            if (producerPosition != consumerPosition)
                throw new JournalException("Journal: active data partition producer position (" + producerPosition +
                        ") doesn't match consumer position (" + consumerPosition + ") from metadata file");

            // Resets the shared pointers so every start begins with the commit position at the
            // journal end, replay not yet begun and appends forbidden.
            commitPosition.setWeak(consumerPosition);
            replayIndicator.setWeak(ReplayIndicator.INITIAL);
            appendIndicator.setWeak(AppendIndicator.FORBIDDEN);
        }

    }
}
