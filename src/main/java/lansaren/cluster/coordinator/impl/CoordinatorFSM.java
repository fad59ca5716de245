/*
 * Drives one node's role in a leader/follower pair as a state machine: it registers with the
 * cluster coordinator, learns its role once the server is ready, waits for the peer connection,
 * and after losing that peer tries a promotion once a recovery timeout passes. Each public event
 * and the polled checkTimeout take this object's monitor and delegate to the handler mapped to the
 * current state, so events and timeout checks run one at a time. Handlers change state through the
 * outer setState and report to the replicator through ToReplicatorMessageSender. An
 * UnexpectedEventForState thrown by a handler moves the machine to INVALID and notifies the
 * replicator.
 */
package lansaren.cluster.coordinator.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.cluster.coordinator.intf.AttemptResult;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.coordinator.intf.CoordinatorConnectionListener;
import lansaren.cluster.coordinator.intf.CoordinatorEventHandler;
import lansaren.cluster.coordinator.intf.CoordinatorState;
import lansaren.cluster.coordinator.intf.ReplicatorMessageHandler;
import lansaren.cluster.coordinator.intf.ToReplicatorMessageSender;
import lansaren.cluster.coordinator.intf.UnexpectedEventForState;
import lansaren.cluster.coordinator.message.ServerRole;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class CoordinatorFSM implements CoordinatorEventHandler {
    /**
     * How long a follower node waits after losing its leader before its first attempt to become
     * leader, 10000 ms; later attempts add attemptDelay().
     */
    public static final long LEADER_CONNECTION_RECOVERY_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
    /**
     * How long a leader waits after losing its follower before its first attempt to become
     * standalone leader, 5000 ms.
     */
    public static final long FOLLOWER_CONNECTION_RECOVERY_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
    /**
     * Step added to the recovery deadline for each failed promotion attempt in the current outage.
     */
    public static final long ROLE_CHANGE_ATTEMPT_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    
    protected final static Log LOG = LogFactory.getLog(CoordinatorFSM.class);

    private final CoordinatorClient coordinatorClient;
    private final EpochClock clock;
    private final ToReplicatorMessageSender replicatorSender;

    /**
     * Holds this sentinel until decideRole sets it to 0; every role event sent from this class
     * carries this value.
     */
    private int term = Integer.MIN_VALUE;
    /**
     * The identity and journal fields hold Long.MIN_VALUE until registerNode stores the request
     * values, which happens before the coordinator call, so they are set even when registration
     * fails.
     */
    @Alphanumeric
    private long groupId = Long.MIN_VALUE;
    @Alphanumeric
    private long nodeId = Long.MIN_VALUE;
    private long initialJournalPosition = Long.MIN_VALUE;
    private boolean isStartupCompleted = false;

    private boolean isLeaderConnected = false;
    private boolean isFollowerConnected = false;

    private CoordinatorState state = CoordinatorState.INITIAL;
    /**
     * Count of failed promotion attempts in the current outage; reset to 0 on each connection loss
     * and multiplied by ROLE_CHANGE_ATTEMPT_INTERVAL to push the next attempt back.
     */
    private int roleChangeAttempts = 0;

    /**
     * Clock time of the most recent connection loss; recovery deadlines are measured from this
     * fixed point, not from the last attempt.
     */
    @Timestamp
    private long leaderConnectionLossTs = Long.MIN_VALUE;
    @Timestamp
    private long followerConnectionLossTs = Long.MIN_VALUE;

    /**
     * Built once per FSM, so each handler is a single long-lived instance and any field it holds
     * keeps its value across visits to its state. CLOSED uses the INVALID behavior, where the
     * common shutdown handling does nothing.
     */
    private final Map<CoordinatorState, CoordinatorEventHandler> stateHandlers =
            ImmutableMap.<CoordinatorState, CoordinatorEventHandler>builder()
                    .put(CoordinatorState.INVALID, new INVALID_Handler())
                    .put(CoordinatorState.INITIAL, new INITIAL_Handler())
                    .put(CoordinatorState.WAIT_READY, new WAIT_READY_Handler())
                    .put(CoordinatorState.WAITING_FOR_FOLLOWER, new WAITING_FOR_FOLLOWER_Handler())
                    .put(CoordinatorState.WAITING_FOR_LEADER, new WAITING_FOR_LEADER_Handler())
                    .put(CoordinatorState.LEADER_WITH_FOLLOWER, new LEADER_WITH_FOLLOWER_Handler())
                    .put(CoordinatorState.LEADER_WITHOUT_FOLLOWER, new LEADER_WITHOUT_FOLLOWER_Handler())
                    .put(CoordinatorState.FOLLOWER_WITH_LEADER, new FOLLOWER_WITH_LEADER_Handler())
                    .put(CoordinatorState.LEADER_WITH_FOLLOWER_CONNECTION_LOST, new LEADER_WITH_FOLLOWER_CONNECTION_LOST_Handler())
                    .put(CoordinatorState.FOLLOWER_WITH_LEADER_CONNECTION_LOST, new FOLLOWER_WITH_LEADER_CONNECTION_LOST_Handler())
                    .put(CoordinatorState.CLOSED, new INVALID_Handler())
                    .build();

    public CoordinatorFSM(CoordinatorClient coordinatorClient, EpochClock clock, ToReplicatorMessageSender replicatorSender) {
        this.coordinatorClient = coordinatorClient;
        this.clock = clock;
        this.replicatorSender = replicatorSender;
    }

    @Nonnull
    private CoordinatorEventHandler stateHandler() {
        // A state missing from the map is reported as invalid and then served by the INVALID
        // handler, so callers always get a non-null handler.
        CoordinatorEventHandler stateEventHandler = stateHandlers.get(state);
        if (stateEventHandler == null) {
            invalid("no state handler");
            stateEventHandler = stateHandlers.get(CoordinatorState.INVALID);
        }
        assert stateEventHandler != null;
        return stateEventHandler;
    }

    /**
     * Logs every transition, including one to the same state.
     */
    private void setState(@Nonnull CoordinatorState newState) {
        CoordinatorState oldState = state;
        state = newState;
        LOG.info("Coordinator changed state from %s to %s.").with(oldState).with(newState);
    }

    @Nonnull
    @VisibleForTesting
    protected CoordinatorState getState() {
        return state;
    }

    private void invalid() {
        if (state != CoordinatorState.INVALID) {
            replicatorSender.sendInvalidStateEvent();
            setState(CoordinatorState.INVALID);
        }
    }

    /**
     * The guard stops a second invalid-state event from reaching the replicator once already
     * INVALID; a CLOSED machine still moves to INVALID.
     */
    private void invalid(String reason) {
        if (state != CoordinatorState.INVALID) {
            LOG.info("Invalid state transition: old state=%s reason=%s").with(state).with(reason);
            replicatorSender.sendInvalidStateEvent();
            setState(CoordinatorState.INVALID);
        }
    }

    /**
     * Same guard as invalid(String), but logs the rejected event name taken from
     * UnexpectedEventForState.
     */
    private void invalidEvent(String event) {
        if (state != CoordinatorState.INVALID) {
            LOG.info("Invalid state transition: old state=%s event=%s").with(state).with(event);
            replicatorSender.sendInvalidStateEvent();
            setState(CoordinatorState.INVALID);
        }
    }

    /**
     * Runs only on the first peer connection after the role is decided; reconnecting from a
     * connection-lost state resumes without sending the start operation again.
     */
    private void finishStartup() {
        isStartupCompleted = true;
        replicatorSender.sendStartOperation();
    }

    private class INVALID_Handler extends CommonCoordinatorEventHandler {
        private INVALID_Handler() {
        }
    }

    private class INITIAL_Handler extends CommonCoordinatorEventHandler {
        private INITIAL_Handler() {
        }

        @Override
        public void onRegisterNodeRequest(@Alphanumeric long groupId, @Alphanumeric long nodeId, long journalPosition) {
            CoordinatorFSM.this.registerNode(groupId, nodeId, journalPosition);
        }
    }

    private void registerNode(@Alphanumeric long groupId, @Alphanumeric long nodeId, long initialJournalPosition) {
        this.groupId = groupId;
        this.nodeId = nodeId;
        this.initialJournalPosition = initialJournalPosition;
        // The response goes to the replicator on both outcomes before the state changes. Failure
        // goes straight to CLOSED, where a later shutdown request does nothing and leaveCluster is
        // not called.
        boolean success = coordinatorClient.registerNode(groupId, nodeId, initialJournalPosition);
        replicatorSender.sendRegisterNodeResponse(success);
        if (success) {
            setState(CoordinatorState.WAIT_READY);
        } else {
            LOG.error("Error registering node in cluster coordinator");
            setState(CoordinatorState.CLOSED);
        }
    }

    private class WAIT_READY_Handler extends CommonCoordinatorEventHandler {
        private WAIT_READY_Handler() {
        }

        @Override
        public void onServerIsReadyEvent() {
            CoordinatorFSM.this.decideRole();
        }
    }

    private void decideRole() {
        // The role depends on the journal position stored at registration. The role event is sent
        // before the switch, so even an unexpected role reaches the replicator just before the
        // invalid-state event.
        ServerRole serverRole = coordinatorClient.determineServerRole(initialJournalPosition);
        LOG.info("Cluster role for node %s:%s is %s").withAlphanumeric(groupId).withAlphanumeric(nodeId).with(serverRole);
        term = 0;
        replicatorSender.sendSetServerRoleEvent(serverRole, term);
        switch (serverRole) {
            case LEADER:
                setState(CoordinatorState.WAITING_FOR_FOLLOWER);
                break;
            case FOLLOWER:
                setState(CoordinatorState.WAITING_FOR_LEADER);
                break;
            default:
                invalid("unexpected role: " + serverRole);
                break;
        }
    }

    private class WAITING_FOR_FOLLOWER_Handler extends CommonCoordinatorEventHandler {
        private WAITING_FOR_FOLLOWER_Handler() {
        }

        @Override
        public void onConnectedToFollowerEvent() {
            // The connected flag and the start operation come before the state change, so the
            // replicator is told to start while this is still WAITING_FOR_FOLLOWER.
            CoordinatorFSM.this.isFollowerConnected = true;
            CoordinatorFSM.this.finishStartup();
            CoordinatorFSM.this.setState(CoordinatorState.LEADER_WITH_FOLLOWER);
        }
    }

    private class WAITING_FOR_LEADER_Handler extends CommonCoordinatorEventHandler {
        private WAITING_FOR_LEADER_Handler() {
        }

        @Override
        public void onConnectedToLeaderEvent() {
            CoordinatorFSM.this.isLeaderConnected = true;
            CoordinatorFSM.this.finishStartup();
            CoordinatorFSM.this.setState(CoordinatorState.FOLLOWER_WITH_LEADER);
        }
    }

    private class LEADER_WITH_FOLLOWER_Handler extends CommonCoordinatorEventHandler {
        private LEADER_WITH_FOLLOWER_Handler() {
        }

        @Override
        public void onLostConnectionToFollowerEvent() {
            // Starts an outage: the timestamp and zeroed attempt count make the first promotion
            // attempt fall due exactly FOLLOWER_CONNECTION_RECOVERY_TIMEOUT after the loss.
            CoordinatorFSM.this.isFollowerConnected = false;
            CoordinatorFSM.this.followerConnectionLossTs = CoordinatorFSM.this.clock.time();
            CoordinatorFSM.this.roleChangeAttempts = 0;
            CoordinatorFSM.this.setState(CoordinatorState.LEADER_WITH_FOLLOWER_CONNECTION_LOST);
        }

        @Override
        public void onShutdownRequest() {
            // Calls shutdown directly rather than through the common check; this state is neither
            // CLOSED nor INVALID, so the effect is the same.
            CoordinatorFSM.this.shutdown();
        }
    }

    private class FOLLOWER_WITH_LEADER_Handler extends CommonCoordinatorEventHandler {
        private FOLLOWER_WITH_LEADER_Handler() {
        }

        @Override
        public void onLostConnectionToLeaderEvent() {
            CoordinatorFSM.this.isLeaderConnected = false;
            CoordinatorFSM.this.leaderConnectionLossTs = CoordinatorFSM.this.clock.time();
            CoordinatorFSM.this.roleChangeAttempts = 0;
            CoordinatorFSM.this.setState(CoordinatorState.FOLLOWER_WITH_LEADER_CONNECTION_LOST);
        }
    }

    private class LEADER_WITHOUT_FOLLOWER_Handler extends CommonCoordinatorEventHandler {
        private LEADER_WITHOUT_FOLLOWER_Handler() {
        }
    }

    private class LEADER_WITH_FOLLOWER_CONNECTION_LOST_Handler extends CommonCoordinatorEventHandler {

        private LEADER_WITH_FOLLOWER_CONNECTION_LOST_Handler() {
        }

        @Override
        public void onConnectedToFollowerEvent() {
            // A reconnect before or after failed attempts returns to LEADER_WITH_FOLLOWER; the
            // attempt count stays as it is until the next loss resets it.
            CoordinatorFSM.this.isFollowerConnected = true;
            CoordinatorFSM.this.setState(CoordinatorState.LEADER_WITH_FOLLOWER);
        }

        @Override
        public boolean checkTimeout() {
            final long time = clock.time();
            // The deadline is loss time plus 5000 plus 1000 per failed attempt. With a loss at
            // 100000, attempts fall at 105000, then 106000, 107000 and so on, one interval apart
            // because the base never moves. Returns true only when an attempt was made.
            if (time >= followerConnectionLossTs + FOLLOWER_CONNECTION_RECOVERY_TIMEOUT + attemptDelay()) {
                final AttemptResult result = coordinatorClient.attemptToBecomeStandaloneLeader();
                processPromotionAttemptResult(result);
                return true;
            }
            return false;
        }
    }

    private void processPromotionAttemptResult(AttemptResult attemptResult) {
        switch (attemptResult) {
            // Either promotion path ends here on success, so a follower that takes over also lands
            // in LEADER_WITHOUT_FOLLOWER with a LEADER role event.
            case SUCCESS:
                replicatorSender.sendSetServerRoleEvent(ServerRole.LEADER, term);
                setState(CoordinatorState.LEADER_WITHOUT_FOLLOWER);
                break;
            case FAIL_TEMPORARY:
            case FAIL_PERMANENTLY:
                // Both failures only push the next attempt one interval later and leave the state
                // alone; whether another attempt is made depends on the calling handler.
                roleChangeAttempts++;
                break;
            case INVALID_STATE:
                replicatorSender.sendSetServerRoleEvent(ServerRole.INVALID, term);
                // Closes without leaveCluster or a shutdown-complete event; the replicator learns
                // of it only through the INVALID role event.
                setState(CoordinatorState.CLOSED);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    private class FOLLOWER_WITH_LEADER_CONNECTION_LOST_Handler extends CommonCoordinatorEventHandler {
        /**
         * This field lives on the single handler instance in stateHandlers, so once set it stays
         * set for the life of this FSM, across reconnects and later losses.
         */
        private boolean failPermanently = false;

        private FOLLOWER_WITH_LEADER_CONNECTION_LOST_Handler() {
        }

        @Override
        public void onConnectedToLeaderEvent() {
            CoordinatorFSM.this.isLeaderConnected = true;
            CoordinatorFSM.this.setState(CoordinatorState.FOLLOWER_WITH_LEADER);
        }

        @Override
        public boolean checkTimeout() {
            final long time = clock.time();
            // Same deadline rule as the leader side with a 10000 ms base, but once an attempt
            // returns FAIL_PERMANENTLY this handler makes no more attempts.
            if (!failPermanently && time >= leaderConnectionLossTs + LEADER_CONNECTION_RECOVERY_TIMEOUT + attemptDelay()) {
                AttemptResult attemptResult = coordinatorClient.attemptToBecomeLeaderFromFollower();
                if (attemptResult == AttemptResult.FAIL_PERMANENTLY) {
                    failPermanently = true;
                }
                processPromotionAttemptResult(attemptResult);
                return true;
            }
            return false;
        }
    }

    /**
     * Base for every state handler here; events it does not override fall to
     * BaseCoordinatorEventHandler. Shutdown is accepted in any state but CLOSED and INVALID, so a
     * repeated request after closing does nothing.
     */
    private class CommonCoordinatorEventHandler extends BaseCoordinatorEventHandler {
        @Override
        public void onShutdownRequest() {
            if (state != CoordinatorState.CLOSED && state != CoordinatorState.INVALID) {
                CoordinatorFSM.this.shutdown();
            }
        }
    }

    private void shutdown() {
        // The coordinator is left before the replicator hears shutdown is complete, and only then
        // does the state become CLOSED.
        assert state != CoordinatorState.CLOSED;
        coordinatorClient.leaveCluster();
        replicatorSender.sendShutdownCompleteEvent();
        setState(CoordinatorState.CLOSED);
    }

    private long attemptDelay() {
        // For example, 3 failed attempts give 3 × 1000 = 3000 ms added to the recovery timeout.
        return ROLE_CHANGE_ATTEMPT_INTERVAL * roleChangeAttempts;
    }

    private void applyEvent(StateEventHandler runnable) {
        // The same monitor guards checkTimeout, and the handler is looked up inside the lock so it
        // matches the state the event is applied to.
        synchronized (this) {
            try {
                runnable.apply(stateHandler());
            } catch (UnexpectedEventForState e) {
                // A missing exception message is logged as "?" so the log line always names an
                // event.
                invalidEvent(e.getMessage() != null ? e.getMessage() : "?");
            }
        }
    }

    @Override
    public boolean checkTimeout() {
        synchronized (this) {
            // Both results are computed before combining them, so coordinatorClient.processTimers
            // runs on every poll even when the state handler made an attempt.
            final boolean r1 = stateHandler().checkTimeout();
            final boolean r2 = coordinatorClient.processTimers();
            return r1 || r2;
        }
    }

    @Override
    public void onRegisterNodeRequest(@Alphanumeric long groupId, @Alphanumeric long nodeId, long journalPosition) {
        applyEvent(stateHandler -> stateHandler.onRegisterNodeRequest(groupId, nodeId, journalPosition));
    }

    @Override
    public void onServerIsReadyEvent() {
        applyEvent(ReplicatorMessageHandler::onServerIsReadyEvent);
    }

    @Override
    public void onConnectedToFollowerEvent() {
        applyEvent(ReplicatorMessageHandler::onConnectedToFollowerEvent);
    }

    @Override
    public void onLostConnectionToFollowerEvent() {
        applyEvent(ReplicatorMessageHandler::onLostConnectionToFollowerEvent);
    }

    @Override
    public void onConnectedToLeaderEvent() {
        applyEvent(ReplicatorMessageHandler::onConnectedToLeaderEvent);
    }

    @Override
    public void onLostConnectionToLeaderEvent() {
        applyEvent(ReplicatorMessageHandler::onLostConnectionToLeaderEvent);
    }

    @Override
    public void onShutdownRequest() {
        applyEvent(ReplicatorMessageHandler::onShutdownRequest);
    }

    @Override
    public void onCoordinatorConnectionLost() {
        // No handler in this class overrides the coordinator connection events, so their outcome
        // in every state comes from BaseCoordinatorEventHandler.
        applyEvent(CoordinatorConnectionListener::onCoordinatorConnectionLost);
    }

    @Override
    public void onCoordinatorConnectionRestored() {
        applyEvent(CoordinatorConnectionListener::onCoordinatorConnectionRestored);
    }

    @FunctionalInterface
    private interface StateEventHandler {
        void apply(CoordinatorEventHandler handler);
    }
}
