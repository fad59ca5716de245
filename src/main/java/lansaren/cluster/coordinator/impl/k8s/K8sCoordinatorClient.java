/*
 * Decides leader and follower roles through Kubernetes lease-based leader election. The
 * constructor reads the namespace from the environment and installs a default API client.
 * registerNode starts a background thread running ElectionRunner, whose elector callbacks write
 * the volatile serverRole. determineServerRole and the attempt methods read that field on the
 * caller's thread. If registerNode has not run, determineServerRole waits out the rendez-vous
 * period and returns INVALID. A lease error, lost leadership or a dead election thread exits the
 * process.
 */
package lansaren.cluster.coordinator.impl.k8s;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.StringUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.cluster.coordinator.intf.AttemptResult;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.coordinator.message.ServerRole;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import io.kubernetes.client.extended.leaderelection.LeaderElectionConfig;
import io.kubernetes.client.extended.leaderelection.LeaderElector;
import io.kubernetes.client.extended.leaderelection.resourcelock.LeaseLock;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.util.Config;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public final class K8sCoordinatorClient implements CoordinatorClient {

    private static final Log LOG = LogFactory.getLog(K8sCoordinatorClient.class);
    /**
     * The namespace that holds the Lease object. The constructor throws if this variable is unset
     * or empty.
     */
    private static final String K8S_NAMESPACE_ENVIRONMENT_VAR = "K8S_NAMESPACE";

    private final String namespace;
    private final EpochClock clock;
    private final Duration leaseDuration;
    private final Duration renewDeadline;
    private final Duration retryPeriod;
    /**
     * How long determineServerRole waits for the first election result before returning INVALID.
     */
    private final Duration initialRendezVousPeriod;


    private final ApiClient client;
    private ElectionRunner electionRunner;
    private Thread electionThread;
    /**
     * Written by the election thread's callbacks and read by the coordinator's thread, hence
     * volatile. Null means no leader has been observed yet.
     */
    private volatile ServerRole serverRole = null;

    public K8sCoordinatorClient(EpochClock clock, Duration leaseDuration, Duration renewDeadline, Duration retryPeriod, Duration initialRendezVousPeriod) throws IOException {
        this.namespace = System.getenv(K8S_NAMESPACE_ENVIRONMENT_VAR);

        if (StringUtil.isEmpty(namespace)) {
            throw new IllegalArgumentException("Missing environment variable " + K8S_NAMESPACE_ENVIRONMENT_VAR);
        }

        this.clock = clock;
        this.leaseDuration = leaseDuration;
        this.renewDeadline = renewDeadline;
        this.retryPeriod = retryPeriod;
        this.initialRendezVousPeriod = initialRendezVousPeriod;

        // Loading default Kube config
        this.client = Config.defaultClient();
        // This sets the process-wide default client, so Kubernetes API calls in this JVM that rely
        // on the default also use this configuration.
        Configuration.setDefaultApiClient(client);
    }

    @Override
    public boolean registerNode(@Alphanumeric long groupId, @Alphanumeric long nodeId, long journalPosition) {
        LOG.info(">registerNode (%s, %s, journal position: %s")
                .withAlphanumeric(groupId)
                .withAlphanumeric(nodeId)
                .with(journalPosition);

        // Only one election runs per instance. close clears electionRunner, which allows
        // registerNode to run again.
        if (electionRunner != null) {
            throw new IllegalStateException("Already registered");
        }

        // The decoded group id names the Lease and the node id is this candidate's identity.
        // Lowercasing keeps the Lease name within Kubernetes naming rules, and the onNewLeader
        // callback compares leader ids against this same lowercased node id.
        electionRunner = new ElectionRunner(AlphanumericCodec.decode(groupId).toLowerCase(), AlphanumericCodec.decode(nodeId).toLowerCase());
        electionThread = new Thread(electionRunner, "Election Runner");
        electionThread.start();

        // Always returns true. The election result arrives later, through serverRole.
        return true;
    }

    @Override
    @Nonnull
    public ServerRole determineServerRole(long journalPosition) {
        // The wait is skipped once the election thread has set a role. For example, with the
        // default one-minute period and clock.time() at 1000, the loop polls every millisecond
        // until 61000 and then gives up with INVALID.
        if (serverRole == null) {
            // Let's wait for first election
            long rendezVousTimeout = clock.time() + initialRendezVousPeriod.toMillis();

            while (serverRole == null) {
                if (clock.time() > rendezVousTimeout) {
                    LOG.warn("Election timeout during initial rendez-vous");
                    return ServerRole.INVALID;
                }

                try {
                    // An interrupt during this sleep ends the wait with INVALID.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    LOG.warn("Interrupted during initial rendez-vous");
                    return ServerRole.INVALID;
                }
            }
        }

        return serverRole;
    }

    @Override
    @Nonnull
    public AttemptResult attemptToBecomeLeaderFromFollower() {
        LOG.info("Cluster coordinator: attemptToBecomeLeaderFromFollower: %s").with(serverRole);
        // No result yet, or a follower role, gives FAIL_TEMPORARY so the caller can retry. LEADER
        // gives SUCCESS. Any other role, such as INVALID after lost leadership, gives
        // FAIL_PERMANENTLY.
        if (serverRole == null || serverRole == ServerRole.FOLLOWER) {
            return AttemptResult.FAIL_TEMPORARY;
        } else if (serverRole == ServerRole.LEADER) {
            return AttemptResult.SUCCESS;
        } else {
            LOG.warn("Unexpected attempt to become leader from follower in state ").with(serverRole);
            return AttemptResult.FAIL_PERMANENTLY;
        }
    }

    @Override
    @Nonnull
    public AttemptResult attemptToBecomeStandaloneLeader() {
        LOG.info("Cluster coordinator: attemptToBecomeStandaloneLeader: %s").with(serverRole);
        // Unlike the follower path, a FOLLOWER role here falls into FAIL_PERMANENTLY. Only LEADER
        // succeeds.
        if (serverRole == null) {
            return AttemptResult.FAIL_TEMPORARY;
        } else if (serverRole == ServerRole.LEADER) {
            return AttemptResult.SUCCESS;
        } else {
            LOG.warn("Unexpected attempt to become leader from follower in state ").with(serverRole);
            return AttemptResult.FAIL_PERMANENTLY;
        }
    }

    @Override
    public boolean processTimers() {
        // Timing is handled by the elector on its own thread, so this always returns false.
        return false;
    }

    @Override
    public void leaveCluster() {
        close();
    }

    @Override
    public void close() {
        // Setting electionRunner to null makes a second close do nothing.
        if (electionRunner != null) {
            electionRunner.close();
            electionThread.interrupt(); // a follower's elector waits to acquire the lease until interrupted
            electionRunner = null;
        }

    }

    /**
     * One candidate in the lease election for this group. It owns the LeaderElector and runs it on
     * the election thread.
     */
    public class ElectionRunner implements Runnable, AutoCloseable {
        private final String emberPodName;
        private final LeaderElector leaderElector;

        ElectionRunner(@Nonnull String emberClusterName, @Nonnull String emberPodName) {
            LOG.info("Cluster namespace: %s, cluster name: %s, node name: %s")
                    .with(namespace)
                    .with(emberClusterName)
                    .with(emberPodName);

            this.emberPodName = emberPodName;

            // pod as a candidate (lease object) in group.
            final LeaseLock lock = new LeaseLock(namespace, emberClusterName, emberPodName, client);
            // The three timings come straight from the constructor. The factory defaults are 10 s,
            // 8 s and 2 s.
            LeaderElectionConfig leaderElectionConfig =
                    new LeaderElectionConfig(
                            lock,
                            leaseDuration,
                            renewDeadline,
                            retryPeriod);

            // Any failure to acquire or renew the lock exits the process with status -5 instead of
            // carrying on without a known role.
            Consumer<Throwable> errorHandler = e -> {
                LOG.error("Unexpected error on acquiring or renewing the lock: %s %s")
                        .with(e.getMessage())
                        .with(e);
                System.exit(-5);
            };

            leaderElector = new LeaderElector(leaderElectionConfig, errorHandler);
        }

        @Override
        public void close() {
            CloseHelper.close(leaderElector);
        }

        @Override
        public void run() {
            // The elector blocks inside run. If it throws, the process exits, because otherwise
            // serverRole would silently stop being updated.
            try {
                runLeaderElection();
            } catch (Throwable e) {
                LOG.error("Fatal error: leadership heartbeat thread died! %s").with(e.getMessage());
                e.printStackTrace();
                System.exit(-3);
            }
        }

        private void runLeaderElection() {
            // The first callback runs when this node starts leading and only logs; the role itself
            // is set by the third. The second runs when leadership is lost. The third runs on each
            // observed leader change.
            leaderElector.run(
                    () -> {
                        LOG.info("This node is the cluster leader!");
                    },
                    () -> {
                        // Setting INVALID before the exit means any read during shutdown sees
                        // INVALID rather than LEADER.
                        serverRole = ServerRole.INVALID;
                        LOG.warn("Cluster Leadership is lost. Aborting process to avoid split brain scenario");
                        System.exit(-6);
                    },
                    leaderId -> {
                        // For example, if this pod name is "node-a", leader "node-a" gives LEADER
                        // and leader "node-b" gives FOLLOWER.
                        final boolean thisNodeIsLeader = leaderId.equals(emberPodName);
                        serverRole = thisNodeIsLeader ? ServerRole.LEADER : ServerRole.FOLLOWER;
                        if (thisNodeIsLeader) {
                            LOG.info("Leader changed: This node is cluster Leader (under name %s)").with(emberPodName);
                        } else {
                            LOG.info("Leader changed: This node is a follower of %s (under name %s)").with(leaderId).with(emberPodName);
                        }
                    }
            );
        }
    }
}
