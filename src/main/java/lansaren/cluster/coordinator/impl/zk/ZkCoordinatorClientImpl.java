/*
 * Runs a node's cluster membership on ZooKeeper. The constructor connects and waits a bounded time
 * for the first session event. registerNode writes an ephemeral registration znode tagged with a
 * random per-instance session string. determineServerRole then reads the group config and tries to
 * take the group lock to choose LEADER, FOLLOWER or INVALID. When a session expires, a new
 * ZooKeeper client is built. Once that client connects, the registration and, if held, the lock
 * are restored, moving ClientState from RECOVERY_REQUIRED back to ACTIVE or to CLOSED.
 * processTimers retries client creation while the current client is dead.
 */
package lansaren.cluster.coordinator.impl.zk;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.cluster.coordinator.impl.zk.codec.ZkConfigCodec;
import lansaren.cluster.coordinator.impl.zk.codec.ZkRegistrationCodec;
import lansaren.cluster.coordinator.impl.zk.model.ClusterMode;
import lansaren.cluster.coordinator.impl.zk.model.ZkGroupConfig;
import lansaren.cluster.coordinator.impl.zk.model.ZkGroupLock;
import lansaren.cluster.coordinator.impl.zk.model.ZkRegistration;
import lansaren.cluster.coordinator.impl.zk.zookeeper.NoNodeException;
import lansaren.cluster.coordinator.impl.zk.zookeeper.ZkSessionExpiredException;
import lansaren.cluster.coordinator.intf.AttemptResult;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.coordinator.intf.CoordinatorConnectionListener;
import lansaren.cluster.coordinator.message.ServerRole;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Public entry points are synchronized on the instance, and so are the private methods that
 * watcher threads reach, so the state, lock flag and ids are updated under one monitor. The
 * expected call order is registerNode, then determineServerRole, then any leader attempts, and
 * finally leaveCluster and/or close.
 */
@ParametersAreNonnullByDefault
@ThreadSafe
public class ZkCoordinatorClientImpl implements CoordinatorClient {
    private static final Log LOG = LogFactory.getLog(ZkCoordinatorClientImpl.class);

    /**
     * ZooKeeper session timeout in milliseconds, used for the first client and for every recreated
     * one.
     */
    @Duration public final int zkSessionTimeout;

    /**
     * Milliseconds the constructor blocks waiting for the first ZooKeeper event before giving up.
     */
    @Duration
    public final int startupConnectTimeout;

    /**
     * Minimum milliseconds between two client recreations triggered from processTimers.
     */
    @Duration
    public final int zkRecreationAttemptInterval;

    /**
     * Builds every znode path (registration, group config, group lock) under the fixed root passed
     * in the constructor.
     */
    private final ZkPathFactory pathFactory;

    private final String zkConnectionString;
    private final CoordinatorConnectionListener coordinatorConnectionListener;

    /**
     * Wall-clock millis of the last recreation attempt; it starts at 0, so the first dead-client
     * check in processTimers passes at once.
     */
    private long lastZkCreationAttempt;

    /**
     * Replaced by recreateZooKeeperClient after expiry or a dead client, so methods must read this
     * field on each call rather than cache it.
     */
    private ZooKeeper zk;
    /**
     * Written by the watchers: true after a SyncConnected event, false after any other event
     * state, and used to fire listener callbacks only on changes.
     */
    private boolean zkConnected = false;

    /**
     * Lifecycle state checked by nearly every method; isAlive treats CLOSED and RECOVERY_REQUIRED
     * as unusable even when the client is connected.
     */
    private ClientState state = ClientState.NOT_REGISTERED;
    /**
     * Set to true together with CLOSED whenever the client shuts itself down from an unexpected
     * state or a permanent recovery failure.
     */
    private boolean invalid = false;
    /**
     * Null until determineServerRoleInternal reads the group config;
     * attemptToBecomeLeaderFromFollower relies on it to refuse promotion under FIXED_LEADER.
     */
    private ClusterMode clusterMode;

    /**
     * Long.MIN_VALUE until createRegistrationNode succeeds; the lock and recovery paths later
     * reuse these stored ids.
     */
    @Alphanumeric
    private long groupId = Long.MIN_VALUE;
    @Alphanumeric
    private long nodeId = Long.MIN_VALUE;

    /** Whether the group lock is considered to be held by this instance */
    private boolean createdLock = false;
    /**
     * Reused by getData in determineServerRoleInternal; callers hold the instance monitor, so
     * calls never share it concurrently.
     */
    private final Stat stat = new Stat();

    /** Distinguishes different instances of coordinator-client that use the same node ids */
    private final String coordinatorSession = RandomStringUtils.randomAlphanumeric(16);

    /**
     * Defaults are a 10 s session timeout, a 5 s startup wait and a 2 s recreation interval.
     */
    public ZkCoordinatorClientImpl(String zkConnectionString) throws IOException {
        this(zkConnectionString, 10_000, 5_000, 2_000);
    }

    public ZkCoordinatorClientImpl(String zkConnectionString, int zkSessionTimeout, int startupConnectTimeout,
            int zkRecreationAttemptInterval) throws IOException {
        this(zkConnectionString, zkSessionTimeout, startupConnectTimeout, zkRecreationAttemptInterval, null);
    }

    /**
     * Each timing argument must be at least 1, otherwise an IOException is thrown. The watcher
     * counts the latch down on the first event of any kind, but sets success only when that event
     * is SyncConnected. A timeout or a first non-connected event closes the client and throws
     * RuntimeException, so a constructed instance always starts connected.
     */
    public ZkCoordinatorClientImpl(String zkConnectionString, int zkSessionTimeout, int startupConnectTimeout,
            int zkRecreationAttemptInterval, @Nullable CoordinatorConnectionListener coordinatorConnectionListener)
            throws IOException {

        if (zkSessionTimeout < 1)
            throw new IOException("zkSessionTimeout must be positive");

        if (startupConnectTimeout < 1)
            throw new IOException("startupConnectTimeout must be positive");

        if (zkRecreationAttemptInterval < 1)
            throw new IOException("zkRecreationAttemptInterval must be positive");

        this.zkSessionTimeout = zkSessionTimeout;
        this.startupConnectTimeout = startupConnectTimeout;
        this.zkRecreationAttemptInterval = zkRecreationAttemptInterval;

        // Shared with InitializationWatcher, which signals through them from ZooKeeper's event
        // thread.
        CountDownLatch connectionLatch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);

        this.coordinatorConnectionListener = coordinatorConnectionListener;
        Watcher zkStatusChangeWatcher =
            new InitializationWatcher(success, connectionLatch, coordinatorConnectionListener);

        this.zkConnectionString = zkConnectionString;
        zk = new ZooKeeper(zkConnectionString, this.zkSessionTimeout, zkStatusChangeWatcher);

        try {
            // The boolean returned by await is ignored; the success flag alone decides the
            // outcome, since the latch may also be released by a failure event.
            connectionLatch.await(this.startupConnectTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        if (!success.get()) {
            try {
                // Interruption while closing is ignored, because the connect failure below is
                // thrown anyway.
                zk.close();
            } catch (InterruptedException ignored) {
            }
            throw new RuntimeException("Failed to connect to ZooKeeper");
        }

        pathFactory = new ZkPathFactory("ember");
    }

    /**
     * Example: after expiry the new client may already be CONNECTED, but this still returns false
     * until restoreStateAfterRecovery puts state back to ACTIVE.
     */
    private boolean isAlive() {
        if (state == ClientState.CLOSED || state == ClientState.RECOVERY_REQUIRED)
            return false;
        return zk.getState() == ZooKeeper.States.CONNECTED;
    }

    /**
     * journalPosition is only logged. Registration requires a live connection and an open state,
     * and the stored ids and state change only when the znode is created.
     */
    @Override
    public synchronized boolean registerNode(@Alphanumeric long groupId, @Alphanumeric long nodeId,
            long journalPosition) {
        LOG.trace(">registerNode (%s, %s, %s)").withAlphanumeric(groupId).withAlphanumeric(nodeId)
            .with(journalPosition);

        if (!isAlive()) {
            LOG.warn("Attempt to register using disconnected zookeeper");
            return false;
        }

        return createRegistrationNode(groupId, nodeId);
    }

    /**
     * The node is EPHEMERAL, so ZooKeeper deletes it when this client's session ends; that is why
     * recovery may have to recreate it. On success the ids are stored and state becomes
     * REGISTERED, including when called from recoverRegistration while state is RECOVERY_REQUIRED.
     */
    private boolean createRegistrationNode(@Alphanumeric long groupId, @Alphanumeric long nodeId) {
        String path = pathFactory.getNodeRegistrationPath(groupId, nodeId);

        ZkRegistration zkRegistration = new ZkRegistration();
        zkRegistration.setNodeId(AlphanumericCodec.decode(nodeId));
        zkRegistration.setCoordinatorSession(coordinatorSession);

        byte[] bytes = ZkRegistrationCodec.INSTANCE.convert(zkRegistration);

        try {
            // World-read-only ACL; creation fails with NODEEXISTS if the same node id is already
            // registered, and with NONODE if the group's parent path is absent.
            zk.create(path, bytes, ZooDefs.Ids.READ_ACL_UNSAFE, CreateMode.EPHEMERAL);
            this.groupId = groupId;
            this.nodeId = nodeId;
            this.state = ClientState.REGISTERED;

            LOG.info("Registered node %s in group %s in session %s").withAlphanumeric(nodeId).withAlphanumeric(groupId)
                .with(coordinatorSession);

            return true;
        } catch (KeeperException | InterruptedException e) {
            // Session expiry, a missing parent and a duplicate node get their own messages; any
            // other KeeperException, and interruption, fall through to the generic log, and every
            // failure returns false.
            if (e instanceof KeeperException) {
                KeeperException.Code code = ((KeeperException) e).code();
                if (code == KeeperException.Code.SESSIONEXPIRED) {
                    LOG.error()
                            .append("Failed to register node \"")
                            .appendAlphanumeric(nodeId)
                            .appendLast("\" because ZK session expired");
                    return false;
                }
                if (code == KeeperException.Code.NONODE) {
                    LOG.error()
                            .append("Failed to register node \"")
                            .appendAlphanumeric(nodeId)
                            .appendLast("\" parent node does not exist. Incorrect groupId?");
                    return false;
                }
                if (code == KeeperException.Code.NODEEXISTS) {
                    LOG.error()
                            .append("Failed to register node \"")
                            .appendAlphanumeric(nodeId)
                            .appendLast("\" because it's already exist. Duplicate nodeId?");
                    return false;
                }
            }

            LOG.error().append("Failed to register node: ").appendLast(e);
        }
        return false;
    }

    /**
     * Version -1 deletes regardless of the znode version. ZooKeeper errors such as an
     * already-vanished node are only logged, so leaving the cluster continues; interruption is
     * rethrown unchecked.
     */
    private void unregisterNode(@Alphanumeric long groupId, @Alphanumeric long nodeId) {
        String path = pathFactory.getNodeRegistrationPath(groupId, nodeId);
        try {
            zk.delete(path, -1);
            LOG.info("Unregistered node %s from group %s").withAlphanumeric(nodeId).withAlphanumeric(groupId);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (KeeperException e) {
            LOG.info("Failed to unregister node %s from group %s due to ZK exception %s").withAlphanumeric(nodeId)
                .withAlphanumeric(groupId).with(e.code());
        }
    }

    /**
     * Uses the ids stored by registerNode. The assert runs after the internal call, and state
     * moves to ACTIVE whatever role was returned, INVALID included, when assertions are disabled.
     */
    @Override
    @Nonnull
    public synchronized ServerRole determineServerRole(long journalPosition) {
        LOG.trace(">determineServerRole (%s)").with(journalPosition);

        ServerRole result = determineServerRoleInternal(this.groupId, this.nodeId);

        assert state == ClientState.REGISTERED;
        state = ClientState.ACTIVE;

        LOG.info("Cluster role for nodeId=%s in groupId=%s is %s").withAlphanumeric(this.nodeId)
                .withAlphanumeric(this.groupId).with(result);

        return result;
    }

    /**
     * Requires a live client in REGISTERED state, otherwise it returns INVALID. It reads the group
     * config without a watch, decodes it, and compares its initial leader id with nodeId. Only the
     * configured initial leader tries to take the lock; a lost lock race gives INVALID rather than
     * FOLLOWER.
     */
    @Nonnull
    private ServerRole determineServerRoleInternal(long groupId, long nodeId)
    {
        if (!isAlive()) {
            LOG.warn("Attempt to determine initial role using disconnected zookeeper");
            return ServerRole.INVALID;
        }

        if (state != ClientState.REGISTERED) {
            LOG.error().append("Attempt to determine initial role in incorrect state: ").appendLast(state);
            return ServerRole.INVALID;
        }

        String path = pathFactory.getGroupConfigPath(groupId);

        byte[] data;
        try {
            data = zk.getData(path, null, stat);
        } catch (KeeperException | InterruptedException e) {
            LOG.error().append("Failed to determine node role: ").appendLast(e);
            return ServerRole.INVALID;
        }

        try {
            ZkGroupConfig config = ZkConfigCodec.INSTANCE.reverse().convert(data);
            assert config != null;

            // The config holds ids in decoded form; encode turns the initial leader id back into
            // the long form of nodeId for the comparison.
            boolean isLeader = AlphanumericCodec.encode(config.getInitialLeaderNodeId()) == nodeId;

            ClusterMode clusterMode = config.getClusterMode();
            if (clusterMode == null)
                clusterMode = ClusterMode.NORMAL; // a config without this attribute is treated as NORMAL

            // Stored before branching so later promotion attempts see the mode even when this call
            // returns INVALID.
            this.clusterMode = clusterMode;

            // In STANDALONE mode a non-leader has no role at all, unlike NORMAL, where it becomes
            // a follower.
            if (clusterMode == ClusterMode.STANDALONE) {
                if (isLeader) {
                    if (acquireGroupLock(groupId, nodeId)) {
                        checkInAsLastLeader(groupId, nodeId);
                        return ServerRole.LEADER;
                    }
                    return ServerRole.INVALID;
                }

                LOG.warn("Cluster in standalone mode and this node (%s) is not a configured leader (%s)").
                        withAlphanumeric(nodeId).
                        with(config.getInitialLeaderNodeId());
                return ServerRole.INVALID;
            }

            if (clusterMode == ClusterMode.NORMAL || clusterMode == ClusterMode.FIXED_LEADER) {
                if (isLeader) {
                    if (acquireGroupLock(groupId, nodeId)) {
                        checkInAsLastLeader(groupId, nodeId);
                        return ServerRole.LEADER;
                    }
                    return ServerRole.INVALID;
                }

                // FIXED_LEADER differs from NORMAL only here and in
                // attemptToBecomeLeaderFromFollower, which later rejects promotion permanently.
                if (clusterMode == ClusterMode.FIXED_LEADER)
                    LOG.info("This node can't become a leader due to FIXED_LEADER cluster mode");

                return ServerRole.FOLLOWER;
            }
        } catch (ZkSessionExpiredException e) {
            LOG.error().append("Failed to determine node role: ").appendLast(e);
            return ServerRole.INVALID;
        }

        // Reached only for a ClusterMode value that neither branch above handles.
        throw new IllegalStateException("Unknown cluster mode:" + clusterMode);
    }

    /**
     * Records this node as lastLeaderNodeId in the group config through ZkGroupUtil. A missing
     * config node becomes an IllegalStateException, while session expiry propagates for the caller
     * to map to INVALID or FAIL_TEMPORARY.
     */
    private void checkInAsLastLeader(long groupId, long nodeId) throws ZkSessionExpiredException {
        LOG.trace(">checkInAsLastLeader (%s, %s)").withAlphanumeric(groupId).withAlphanumeric(nodeId);
        try {
            ZkGroupUtil.updateGroupConfig(zk, pathFactory, AlphanumericCodec.decode(groupId), config ->
                    config.setLastLeaderNodeId(AlphanumericCodec.decode(nodeId)));
        } catch (NoNodeException e) {
            throw new IllegalStateException("No group config node");
        }
    }

    /**
     * createdLock is set only on success; a failed attempt leaves it unchanged, so an earlier true
     * value survives.
     */
    private boolean acquireGroupLock(long groupId, long nodeId) {
        LOG.trace(">acquireGroupLock (%s, %s)").withAlphanumeric(groupId).withAlphanumeric(nodeId);
        boolean isSuccessful =
                ZkGroupUtil.createGroupLock(zk, pathFactory, AlphanumericCodec.decode(groupId),
                        AlphanumericCodec.decode(nodeId), coordinatorSession);
        if (isSuccessful)
            createdLock = true;

        return isSuccessful;
    }

    /**
     * Precondition: this instance believes it holds the lock. The delete uses version -1. A
     * missing node or an expired session is only a warning, because the lock is gone either way.
     * createdLock is cleared after any KeeperException, but not when interruption is rethrown.
     */
    private void releaseLock() {
        if (!createdLock)
            throw new IllegalStateException();

        String path = pathFactory.getGroupLockPath(groupId);

        try {
            zk.delete(path, -1);
            LOG.info().append("Released group lock: ").appendAlphanumericLast(groupId);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.NONODE || e.code() == KeeperException.Code.SESSIONEXPIRED) {
                LOG.warn("Release lock attempt filed due to: %s").with(e.code());
            } else {
                LOG.error("Unexpected error on release lock attempt: %s").with(e);
            }
        }
        createdLock = false;
    }

    /**
     * Checks run in this order: a closed client gives INVALID_STATE, then FIXED_LEADER gives
     * FAIL_PERMANENTLY, then a dead or recovering client gives FAIL_TEMPORARY. A lock taken but
     * followed by session expiry during check-in still returns FAIL_TEMPORARY, with createdLock
     * left true.
     */
    @Override
    @Nonnull
    public synchronized AttemptResult attemptToBecomeLeaderFromFollower() {
        if (state == ClientState.CLOSED) {
            LOG.debug("Attempt to become leader from follower in closed state");
            return AttemptResult.INVALID_STATE;
        }

        if (clusterMode == ClusterMode.FIXED_LEADER) {
            LOG.info("This node was rejected in becoming a leader due to FIXED_LEADER cluster mode");
            return AttemptResult.FAIL_PERMANENTLY;
        }

        if (!isAlive()) {
            LOG.debug("Attempt to become leader from follower in disconnected state");
            return AttemptResult.FAIL_TEMPORARY;
        }

        boolean success = acquireGroupLock(groupId, nodeId);
        if (success) {
            try {
                checkInAsLastLeader(groupId, nodeId);
            } catch (ZkSessionExpiredException e) {
                return AttemptResult.FAIL_TEMPORARY;
            }
        }

        return success ? AttemptResult.SUCCESS : AttemptResult.FAIL_TEMPORARY;
    }

    /**
     * Unlike the follower path, this one drives recovery inline. When connected and in
     * RECOVERY_REQUIRED, it restores registration and lock first, and only an ACTIVE client goes
     * on to verify or retake the group lock.
     */
    @Override
    @Nonnull
    public synchronized AttemptResult attemptToBecomeStandaloneLeader() {
        if (state == ClientState.CLOSED) {
            LOG.debug("Attempt to become standalone leader in closed state");
            return AttemptResult.INVALID_STATE;
        }

        if (zk.getState() != ZooKeeper.States.CONNECTED)
            return AttemptResult.FAIL_TEMPORARY;

        if (state == ClientState.RECOVERY_REQUIRED)
            restoreStateAfterRecovery();

        if (state != ClientState.ACTIVE)
            return AttemptResult.FAIL_TEMPORARY;

        return checkOrCreateGroupLock();
    }

    /**
     * Maps the lock check to an outcome. Held by us gives SUCCESS, held by another node gives
     * INVALID_STATE, absent means retry creation, and same node id with a foreign session gives
     * FAIL_TEMPORARY. Session expiry while reading also gives FAIL_TEMPORARY.
     */
    private AttemptResult checkOrCreateGroupLock(){
        LockCheckResult lockCheckResult;
        try {
            lockCheckResult = checkThatStillHoldsTheLock();
        } catch (ZkSessionExpiredException e) {
            return AttemptResult.FAIL_TEMPORARY;
        }

        switch (lockCheckResult) {
            case HOLDS_LOCK:
                return AttemptResult.SUCCESS;
            case LOCK_OWNED_BY_OTHER:
                return AttemptResult.INVALID_STATE;
            case NO_LOCK:
                boolean lockCreateSuccess = acquireGroupLock(groupId, nodeId);
                return lockCreateSuccess ? AttemptResult.SUCCESS : AttemptResult.FAIL_TEMPORARY;
            case INVALID_LOCK:
                return AttemptResult.FAIL_TEMPORARY;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Outcomes of reading the group lock znode against this instance's node id and
     * coordinatorSession.
     */
    enum LockCheckResult {
        HOLDS_LOCK, NO_LOCK, INVALID_LOCK, LOCK_OWNED_BY_OTHER;
    }

    /**
     * Uses a local Stat rather than the shared field. The lock counts as ours only when both the
     * node id and the session string match. If another node owns it, createdLock is cleared so
     * leaveCluster will not delete someone else's lock. A null from getCurrentLock means NO_LOCK.
     */
    private LockCheckResult checkThatStillHoldsTheLock() throws ZkSessionExpiredException {
        String path = pathFactory.getGroupLockPath(groupId);
        Stat stat = new Stat();
        ZkGroupLock currentLock = ZkGroupUtil.getCurrentLock(zk, path, stat);
        if (currentLock != null) {
            if (AlphanumericCodec.encode(currentLock.getLeaderNodeId()) == nodeId) {
                if (currentLock.getCoordinatorSession().equals(coordinatorSession))
                    return LockCheckResult.HOLDS_LOCK;
                else {
                    LOG.error("Lock is held by node with same id (%s) but with different session id (%s)")
                        .withAlphanumeric(nodeId).with(coordinatorSession);
                    return LockCheckResult.INVALID_LOCK;
                }
            } else {
                if (createdLock) {
                    createdLock = false;
                    LOG.warn("Lock now is taken by other node: %s").with(currentLock.getLeaderNodeId());
                }
                return LockCheckResult.LOCK_OWNED_BY_OTHER;
            }
        }

        return LockCheckResult.NO_LOCK;
    }

    /**
     * The lock is released before the registration is removed, and unregistering happens only if
     * registration had succeeded. The ZooKeeper client stays open until close.
     */
    @Override
    public synchronized void leaveCluster() {
        if (createdLock)
            releaseLock();

        if (state == ClientState.REGISTERED || state == ClientState.ACTIVE)
            unregisterNode(groupId, nodeId);

        state = ClientState.CLOSED;
    }

    @Override
    public synchronized void close() {
        // CLOSED is set before closing, so a later expiry event reaching
        // handleZooKeeperSessionExpired does nothing.
        state = ClientState.CLOSED;
        try {
            zk.close();
        } catch (InterruptedException e) {
            LOG.warn().append("Failed to gracefully close ZK: ").appendLast(e);
        }
    }

    /**
     * Returns true only when a recreation was attempted. Example: with a 2000 ms interval and the
     * last attempt at 10 000 ms, a dead client is rebuilt on the first call after 12 000 ms.
     * States.isAlive is false for a closed or auth-failed client.
     */
    @Override
    public synchronized boolean processTimers() {
        if (!zk.getState().isAlive() &&
                System.currentTimeMillis() > lastZkCreationAttempt + zkRecreationAttemptInterval) {
            recreateZooKeeperClient();
            return true;
        }
        return false;
    }

    /**
     * RECOVERY_REQUIRED deliberately falls through into the ACTIVE case, so a repeated expiry
     * builds yet another client. NOT_REGISTERED and REGISTERED have no recovery path and end in
     * CLOSED with invalid set.
     */
    private synchronized void handleZooKeeperSessionExpired() {
        switch (state) {
            case RECOVERY_REQUIRED:
                // state was already marked for recovery
            case ACTIVE:
                state = ClientState.RECOVERY_REQUIRED;
                recreateZooKeeperClient();
                break;
            case CLOSED: // do nothing
                break;
            default:
                LOG.error().append("ZK session expired when coordinator is in an unexpected state: ").appendLast(state);

                state = ClientState.CLOSED;
                invalid = true;
        }
    }

    /**
     * The timestamp is taken before construction, so a failing constructor still spaces retries by
     * zkRecreationAttemptInterval. On IOException the old client stays in zk and processTimers
     * retries later. The new client gets a RecoveredWatcher, whose first connect runs
     * restoreStateAfterRecovery.
     */
    private synchronized void recreateZooKeeperClient() {
        if (zkConnected) {
            LOG.warn().appendLast("Invalid ZK state: it's considered to be connected but it's marked for recreation");
            // Resets the flag so the new client's first SyncConnected counts as a change and
            // triggers recovery.
            zkConnected = false;
        }

        Watcher zkStatusChangeWatcher = new RecoveredWatcher(coordinatorConnectionListener);
        try {
            lastZkCreationAttempt = System.currentTimeMillis();
            zk = new ZooKeeper(zkConnectionString, this.zkSessionTimeout, zkStatusChangeWatcher);
        } catch (IOException e) {
            LOG.debug().append("Failed to re-create ZK client: ").appendLast(e);
        }
    }

    /**
     * Runs only from RECOVERY_REQUIRED with a connected client. Registration is recovered before
     * the lock, because a foreign registration makes the lock irrelevant. INVALID_STATE from
     * either step closes the client for good. A temporary failure returns without reaching ACTIVE,
     * leaving a later attemptToBecomeStandaloneLeader to retry if state is still
     * RECOVERY_REQUIRED.
     */
    private synchronized void restoreStateAfterRecovery() {
        if (state != ClientState.RECOVERY_REQUIRED) {
            LOG.error().append("ZK session restored when coordinator is in an unexpected state: ").appendLast(state);

            state = ClientState.CLOSED;
            invalid = true;
            return;
        }

        ZooKeeper.States zkState = zk.getState();
        if (zkState != ZooKeeper.States.CONNECTED) {
            LOG.warn().append("ZK is not connected. Actual state: ").appendLast(zkState);
            return;
        }

        AttemptResult registrationRecoveryResult = recoverRegistration();
        if (registrationRecoveryResult != AttemptResult.SUCCESS) {
            LOG.warn().appendLast("Failed to recover registration");

            if (registrationRecoveryResult == AttemptResult.INVALID_STATE) {
                LOG.warn().appendLast("Registration recovery failed permanently");
                state = ClientState.CLOSED;
                invalid = true;
            }

            LOG.warn().appendLast("Recover attempt failed temporary");
            return;
        }

        // Reached only after registration succeeded, which may already have set state to
        // REGISTERED through createRegistrationNode.
        AttemptResult locksRecoveryResult = recoverLockIfNeeded();
        if (locksRecoveryResult == AttemptResult.SUCCESS) {
            state = ClientState.ACTIVE;
            LOG.info().appendLast("Successful state recovery");
        } else {
            LOG.warn().appendLast("Failed to recover group lock");
            if (locksRecoveryResult == AttemptResult.INVALID_STATE) {
                LOG.warn().appendLast("Lock recovery failed permanently");
                state = ClientState.CLOSED;
                invalid = true;
            }
        }
    }

    /**
     * The ephemeral registration usually vanished with the expired session, so NONODE leads to
     * creating it again. An existing node is ours only if its session string matches. An
     * undecodable node or another instance's session is reported as INVALID_STATE, a permanent
     * failure.
     */
    private AttemptResult recoverRegistration() {
        String path = pathFactory.getNodeRegistrationPath(groupId, nodeId);

        byte[] data;
        try {
            data = zk.getData(path, null, null);
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.SESSIONEXPIRED) {
                return AttemptResult.FAIL_TEMPORARY;
            }
            if (e.code() == KeeperException.Code.NONODE) {
                boolean success = createRegistrationNode(groupId, nodeId);
                return success ? AttemptResult.SUCCESS : AttemptResult.FAIL_TEMPORARY;
            }
            LOG.error().append("Failed to read registration data: ").appendLast(e);
            return AttemptResult.FAIL_TEMPORARY;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // A null result means the stored bytes could not be turned into a registration.
        ZkRegistration zkRegistration = ZkRegistrationCodec.INSTANCE.reverse().convert(data);
        if (zkRegistration == null) {
            LOG.error().appendLast("Invalid registration object");
            return AttemptResult.INVALID_STATE;
        }

        if (coordinatorSession.equals(zkRegistration.getCoordinatorSession())) {
            LOG.info("Invalid registration object");
            return AttemptResult.SUCCESS;
        }

        LOG.error("Other server is registered with same nodeId");
        return AttemptResult.INVALID_STATE;
    }

    /**
     * Only a lock held before expiry needs restoring; it is checked or recreated the same way
     * attemptToBecomeStandaloneLeader does it.
     */
    private AttemptResult recoverLockIfNeeded() {
        if (!createdLock)
            return AttemptResult.SUCCESS;

        return checkOrCreateGroupLock();
    }

    /**
     * Moves NOT_REGISTERED to REGISTERED to ACTIVE; ACTIVE goes to RECOVERY_REQUIRED on expiry and
     * back after recovery; CLOSED is terminal.
     */
    private enum ClientState {
        NOT_REGISTERED, REGISTERED, ACTIVE, RECOVERY_REQUIRED, CLOSED
    }

    /**
     * Watcher for the client built in the constructor. Its first event, whatever its state, ends
     * the constructor's wait. The listener is told about connection changes only after that first
     * event, and an Expired event starts recovery on this instance.
     */
    private class InitializationWatcher implements Watcher {

        private final AtomicBoolean success;
        private final CountDownLatch connectionLatch;
        private final CoordinatorConnectionListener coordinatorConnectionListener;
        boolean initializationFinished;

        public InitializationWatcher(AtomicBoolean success, CountDownLatch connectionLatch,
                @Nullable CoordinatorConnectionListener coordinatorConnectionListener) {
            this.success = success;
            this.connectionLatch = connectionLatch;
            this.coordinatorConnectionListener = coordinatorConnectionListener;
            this.initializationFinished = false;
        }

        public void process(WatchedEvent event) {
            boolean newConnectedState = event.getState() == Event.KeeperState.SyncConnected;

            // Captured before the block below flips the flag, so the very first connect is not
            // reported to the listener as a restore.
            boolean initializationWasFinishedBefore = initializationFinished;

            if (!initializationFinished) {
                if (newConnectedState) {
                    success.set(true);
                }
                connectionLatch.countDown();
                initializationFinished = true;
            }

            // Acting only on a change in zkConnected keeps repeated events of the same kind from
            // firing duplicate callbacks.
            if (zkConnected != newConnectedState) {
                zkConnected = newConnectedState;
                if (newConnectedState) {
                    LOG.info("CONNECTED to ZK");
                    if (initializationWasFinishedBefore && coordinatorConnectionListener != null) {
                        coordinatorConnectionListener.onCoordinatorConnectionRestored();
                    }
                } else {
                    LOG.info("LOST connection to ZK");
                    if (initializationWasFinishedBefore && coordinatorConnectionListener != null) {
                        coordinatorConnectionListener.onCoordinatorConnectionLost();
                    }
                }
            }

            if (event.getState() == Event.KeeperState.Expired) {
                LOG.warn("ZK session EXPIRED");
                handleZooKeeperSessionExpired();
            }
        }
    }

    /**
     * Watcher for recreated clients. Its first SyncConnected runs restoreStateAfterRecovery once
     * per client instance before telling the listener. Unlike InitializationWatcher, it notifies
     * the listener from its first event onward.
     */
    private class RecoveredWatcher implements Watcher {

        private final CoordinatorConnectionListener coordinatorConnectionListener;
        boolean initializationFinished;

        public RecoveredWatcher(@Nullable CoordinatorConnectionListener coordinatorConnectionListener) {
            this.coordinatorConnectionListener = coordinatorConnectionListener;
            this.initializationFinished = false;
        }

        public void process(WatchedEvent event) {
            boolean newConnectedState = event.getState() == Event.KeeperState.SyncConnected;

            if (zkConnected != newConnectedState) {
                zkConnected = newConnectedState;
                if (newConnectedState) {
                    LOG.info("CONNECTED to ZK");

                    // initializationFinished is set only on a connect, so recovery runs on the
                    // first successful connection even if disconnect events came first.
                    if (!initializationFinished) {
                        initializationFinished = true;
                        restoreStateAfterRecovery();
                    }

                    if (coordinatorConnectionListener != null) {
                        coordinatorConnectionListener.onCoordinatorConnectionRestored();
                    }
                } else {
                    LOG.info("LOST connection to ZK");
                    if (coordinatorConnectionListener != null) {
                        coordinatorConnectionListener.onCoordinatorConnectionLost();
                    }
                }
            }

            if (event.getState() == Event.KeeperState.Expired) {
                LOG.warn("ZK session EXPIRED");
                handleZooKeeperSessionExpired();
            }
        }
    }
}
