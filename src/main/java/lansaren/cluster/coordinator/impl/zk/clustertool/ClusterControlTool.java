/*
 * Administers a coordination group through one ZooKeeper session opened in the constructor, which
 * blocks until the first connection event arrives or the startup timeout passes. Every node path
 * comes from a ZkPathFactory rooted at "ember". Creating a group makes its root and nodes paths
 * before writing the config node, deleting a group removes the whole subtree, and config edits run
 * inside ZkGroupUtil.executeWithLock so they happen only while the group lock is held. Results and
 * error messages go to standard output, and most ZooKeeper failures are rethrown as
 * RuntimeException; close ends the session when the caller is done.
 */
package lansaren.cluster.coordinator.impl.zk.clustertool;

import lansaren.cluster.coordinator.impl.zk.ZkGroupUtil;
import lansaren.cluster.coordinator.impl.zk.ZkPathFactory;
import lansaren.cluster.coordinator.impl.zk.codec.ZkConfigCodec;
import lansaren.cluster.coordinator.impl.zk.model.ClusterMode;
import lansaren.cluster.coordinator.impl.zk.model.ZkGroupConfig;
import lansaren.cluster.coordinator.impl.zk.model.ZkGroupLock;
import lansaren.cluster.coordinator.impl.zk.zookeeper.NoNodeException;
import lansaren.cluster.coordinator.impl.zk.zookeeper.ZkSessionExpiredException;
import lansaren.cluster.coordinator.impl.zk.zookeeper.ZooKeeperUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

public class ClusterControlTool {
    /**
     * Session timeout in milliseconds, handed to the ZooKeeper client.
     */
    public static final int ZK_SESSION_TIMEOUT = 3000;
    /**
     * Milliseconds the constructor waits for the first watcher event before giving up.
     */
    public static final int STARTUP_CONNECT_TIMEOUT = 5000;

    /**
     * Grants every permission to anyone; used as the ACL of the config node written by
     * createGroup.
     */
    private static final ArrayList<ACL> OPEN_FOR_ALL = ZooDefs.Ids.OPEN_ACL_UNSAFE;

    private final ZooKeeper zk;
    private final ZkPathFactory pathFactory;

    /**
     * Only the first event the session delivers decides the outcome: SyncConnected means success,
     * while any other first state, or no event within STARTUP_CONNECT_TIMEOUT, closes the client
     * and throws.
     */
    public ClusterControlTool(String zkConnectionString) {
        CountDownLatch connectionLatch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);

        try {
            this.zk = new ZooKeeper(zkConnectionString, ZK_SESSION_TIMEOUT, new Watcher() {
                // Guards against later events, such as disconnects or reconnects, changing the
                // startup result after the constructor has already read it.
                boolean initializationFinished = false;

                @Override
                public synchronized void process(WatchedEvent event) {
                    if (!initializationFinished) {
                        if (event.getState() == Event.KeeperState.SyncConnected) {
                            success.set(true);
                        }

                        // Counted down whatever the state, so a failed first event ends the wait
                        // at once instead of running out the full timeout.
                        connectionLatch.countDown();
                        initializationFinished = true;
                    }
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        try {
            // The boolean returned on timeout is not checked; a timeout leaves success false,
            // which the check below handles.
            connectionLatch.await(STARTUP_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        if (!success.get()) {
            try {
                // The half-open client is closed before throwing, so its session and threads do
                // not stay alive.
                zk.close();
            } catch (InterruptedException e) {
                // ignore
            }

            throw new RuntimeException("Failed to connect to ZooKeeper");
        }

        // Assigned only after a successful connection; every later path lookup depends on this
        // prefix.
        this.pathFactory = new ZkPathFactory("ember");
    }

    /**
     * Does nothing beyond printing a message if the config node already exists; otherwise it
     * builds the group layout in a fixed order, with the config node created last.
     */
    public void createGroup(String groupId, String nodeId, ClusterMode clusterMode) {
        String groupConfigPath = pathFactory.getGroupConfigPath(groupId);
        try {
            if (zk.exists(groupConfigPath, false) != null) {
                System.out.println("Configuration at " + groupConfigPath + " already exists! Group creation aborted!");
                return;
            }
        } catch (KeeperException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        String groupRootNodePath = pathFactory.getGroupRootNodePath(groupId);
        try {
            // The root path is created with empty data; it carries no payload of its own.
            ZooKeeperUtil.createRecursive(zk, groupRootNodePath, new byte[] {});

            System.out.println("Initialized group path " + groupRootNodePath);
        } catch (KeeperException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        String groupNodesPath = pathFactory.getGroupNodesPath(groupId);
        try {
            ZooKeeperUtil.createRecursive(zk, groupNodesPath, new byte[] {});

            System.out.println("Initialized group nodes path " + groupNodesPath);
        } catch (KeeperException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        // A new group starts at term 0 and journal position 0, with the given node as initial
        // leader.
        ZkGroupConfig zkGroupConfig = new ZkGroupConfig();
        zkGroupConfig.setInitialLeaderNodeId(nodeId);
        zkGroupConfig.setExpectedJournalPosition(0);
        zkGroupConfig.setClusterMode(clusterMode);
        zkGroupConfig.setClusterTermId(0);

        byte[] configBytes = ZkConfigCodec.INSTANCE.convert(zkGroupConfig);
        try {
            // Created as a persistent node, so it outlives this tool's session.
            zk.create(groupConfigPath, configBytes, OPEN_FOR_ALL, CreateMode.PERSISTENT);

            System.out.println("Created group config at " + groupRootNodePath + ":");
            System.out.println("    groupId=" + groupId + " nodeId=" + nodeId + " mode=" + clusterMode);
        } catch (KeeperException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints a message and changes nothing when the root node does not exist.
     */
    public void deleteGroup(String groupId) {
        String groupRootNodePath = pathFactory.getGroupRootNodePath(groupId);
        try {
            Stat stats = zk.exists(groupRootNodePath, false);
            if (stats == null) {
                System.out.println("No group at " + groupRootNodePath);
            } else {
                // The children are removed first because ZooKeeper refuses to delete a node that
                // still has children.
                ZooKeeperUtil.deleteRecursive(zk, groupRootNodePath);
                // The delete is conditioned on the data version read by exists above; if that
                // version has changed in between, the KeeperException is rethrown.
                zk.delete(groupRootNodePath, stats.getVersion());

                System.out.println("Deleted group at " + groupRootNodePath);
            }
        } catch (KeeperException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null argument leaves that field unchanged, and each non-null one is applied and printed
     * with its old value. The Number arguments are narrowed: clusterTermId uses intValue, so a
     * Long of 4294967301 becomes 5.
     */
    public void updateGroupConfig(
            String groupId,
            @Nullable String initialLeaderNodeId,
            @Nullable ClusterMode mode,
            @Nullable Number expectedJournalPosition,
            @Nullable Number clusterTermId)
    {
        // The lock is taken with fixed owner and session labels for this tool; the edit runs only
        // inside the Runnable.
        boolean success = ZkGroupUtil.executeWithLock(zk, pathFactory, groupId, "CLI-TOOL", "CLI-TOOL-SESSION", new Runnable() {
            @Override
            public void run() {
                try {
                    ZkGroupUtil.updateGroupConfig(zk, pathFactory, groupId, config -> {
                        if (initialLeaderNodeId != null) {
                            String oldValue = config.getInitialLeaderNodeId();
                            config.setInitialLeaderNodeId(initialLeaderNodeId);
                            System.out.println("Changed initialLeaderNodeId from " + oldValue + " to " + initialLeaderNodeId);
                        }

                        if (mode != null) {
                            ClusterMode oldValue = config.getClusterMode();
                            config.setClusterMode(mode);
                            System.out.println("Changed cluster mode from " + oldValue + " to " + mode);
                        }

                        if (expectedJournalPosition != null) {
                            long oldValue = config.getExpectedJournalPosition();
                            config.setExpectedJournalPosition(expectedJournalPosition.longValue());
                            System.out.println("Changed expectedJournalPosition from " + oldValue + " to " + expectedJournalPosition);
                        }

                        if (clusterTermId != null) {
                            int oldValue = config.getClusterTermId();
                            config.setClusterTermId(clusterTermId.intValue());
                            System.out.println("Changed clusterTermId from " + oldValue + " to " + clusterTermId);
                        }
                    });
                } catch (NoNodeException e) {
                    handleNoGroupConfig(groupId);
                } catch (ZkSessionExpiredException e) {
                    // An expired session is printed but not rethrown, so the method returns
                    // normally.
                    e.printStackTrace();
                }
            }
        });

        // A false result from executeWithLock is reported as a failure to acquire the lock.
        if (!success) {
            System.out.println("Failed to acquire lock");
        }
    }

    public void close() {
        try {
            // Interruption during close is swallowed, so callers can always call close on
            // shutdown.
            zk.close();
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Reads the config, the current lock and the list of registered nodes, then prints them in
     * that order. A missing config prints an error and returns before anything else is read.
     */
    public void printGroupInfo(String groupId) {
        ZkGroupConfig config;
        try {
            config = ZkGroupUtil.getCurrentConfig(zk, pathFactory.getGroupConfigPath(groupId), null);
        } catch (NoNodeException e) {
            handleNoGroupConfig(groupId);
            return;
        }

        ZkGroupLock lock;
        try {
            // A null lock means no leader holds it and is printed as "(none)".
            lock = ZkGroupUtil.getCurrentLock(zk, pathFactory.getGroupLockPath(groupId), null);
        } catch (ZkSessionExpiredException e) {
            throw new RuntimeException(e);
        }

        List<String> children;
        try {
            String groupNodesPath = pathFactory.getGroupNodesPath(groupId);
            // The children's names under the nodes path are what is listed as active nodes.
            children = zk.getChildren(groupNodesPath, false);
        } catch (KeeperException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        PrintStream out = System.out;
        out.println("Group " + groupId + " info:");

        if (lock != null) {
            out.println("  LEADER = " + lock.getLeaderNodeId());
        } else {
            out.println("  LEADER = (none)");
        }
        out.println("  initialLeaderNodeId = " + config.getInitialLeaderNodeId());
        out.println("  lastLeaderNodeId = " + config.getLastLeaderNodeId());
        out.println("  clusterTermId = " + config.getClusterTermId());
        out.println("  expectedJournalPosition = " + config.getExpectedJournalPosition());
        out.println("  mode = " + config.getClusterMode());
        out.println("Active nodes:");
        for (String child : children) {
            out.println("  " + child);
        }
        // With no children the loop prints nothing, so this line stands in as the list.
        if (children.isEmpty()) {
            out.println("  (none)");
        }
    }

    /**
     * Shared by updateGroupConfig and printGroupInfo when the config node is missing.
     */
    private void handleNoGroupConfig(String groupId) {
        String groupConfigPath = pathFactory.getGroupConfigPath(groupId);
        System.out.println("Error: No config found for group " + groupId + " at path " + groupConfigPath);
        System.out.println("Incorrect groupId?");
    }
}
