/*
 * Static helpers that read, update and lock a group's config and lock znodes in ZooKeeper.
 * updateGroupConfig reads the config along with its Stat, lets a consumer change it, and writes it
 * back only if the znode version is unchanged, so a concurrent writer makes the write fail. The
 * lock is an ephemeral znode holding the leader node id and coordinator session. executeWithLock
 * creates it, runs the work and deletes it afterwards. Session expiry surfaces as
 * ZkSessionExpiredException via checkForExpired; other ZooKeeper failures are mostly wrapped in
 * RuntimeException.
 */
package lansaren.cluster.coordinator.impl.zk;

import lansaren.cluster.coordinator.impl.zk.codec.ZkConfigCodec;
import lansaren.cluster.coordinator.impl.zk.codec.ZkGroupLockCodec;
import lansaren.cluster.coordinator.impl.zk.model.ZkGroupConfig;
import lansaren.cluster.coordinator.impl.zk.model.ZkGroupLock;
import lansaren.cluster.coordinator.impl.zk.zookeeper.NoNodeException;
import lansaren.cluster.coordinator.impl.zk.zookeeper.ZkSessionExpiredException;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZkGroupUtil {

    private static final Log LOG = LogFactory.getLog(ZkGroupUtil.class);

    public static void updateGroupConfig(ZooKeeper zk, ZkPathFactory pathFactory, String groupId, Consumer<ZkGroupConfig> configConsumer) throws NoNodeException, ZkSessionExpiredException {
        String groupConfigPath = pathFactory.getGroupConfigPath(groupId);

        Stat stat = new Stat();

        // getData fills stat, so prevVersion is the version of exactly the bytes that were
        // decoded.
        ZkGroupConfig config = getCurrentConfig(zk, groupConfigPath, stat);
        int prevVersion = stat.getVersion();

        // The consumer must change the passed object in place, since nothing is returned and this
        // same object is encoded next.
        configConsumer.accept(config);

        byte[] configBytes = ZkConfigCodec.INSTANCE.convert(config);

        try {
            // This is a conditional write: if another writer changed the node after the read (for
            // example version 4 read, node now at 5), ZooKeeper rejects it with BADVERSION and
            // nothing is retried here.
            zk.setData(groupConfigPath, configBytes, prevVersion);
            LOG.info("Group %s was updated successfully updated").with(groupId);

        } catch (KeeperException e) {
            // Expiry is checked first so it escapes as the checked ZkSessionExpiredException
            // rather than being wrapped below.
            checkForExpired(e);

            if (e.code() == KeeperException.Code.BADVERSION) {
                LOG.warn("Concurrent access detected");
            }

            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * A missing node becomes the shared NoNodeException.INSTANCE. Unlike getCurrentLock, session
     * expiry is not separated out here and ends up wrapped in RuntimeException.
     */
    public static ZkGroupConfig getCurrentConfig(ZooKeeper zk, String groupConfigPath, @Nullable Stat stat) throws NoNodeException {
        byte[] data;

        try {
            data = zk.getData(groupConfigPath, null, stat);
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.NONODE) {
                throw NoNodeException.INSTANCE;
            }

            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ZkGroupConfig config = ZkConfigCodec.INSTANCE.reverse().convert(data);
        assert config != null;

        return config;
    }

    @CheckReturnValue
    @Nullable
    public static ZkGroupLock getCurrentLock(ZooKeeper zk, String groupLockPath, @Nullable Stat stat) throws ZkSessionExpiredException {
        byte[] data;

        try {
            data = zk.getData(groupLockPath, null, stat);
        } catch (KeeperException e) {
            checkForExpired(e);

            if (e.code() == KeeperException.Code.NONODE) {
                return null;
            }

            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ZkGroupLock lock = ZkGroupLockCodec.INSTANCE.reverse().convert(data);
        assert lock != null;

        return lock;
    }

    @CheckReturnValue
    public static boolean createGroupLock(ZooKeeper zk, ZkPathFactory pathFactory, String groupId, String nodeId, String coordinatorSession) {
        String path = pathFactory.getGroupLockPath(groupId);

        ZkGroupLock zkGroupLock = new ZkGroupLock();
        zkGroupLock.setLeaderNodeId(nodeId);
        zkGroupLock.setCoordinatorSession(coordinatorSession);

        byte[] bytes = ZkGroupLockCodec.INSTANCE.convert(zkGroupLock);

        try {
            // EPHEMERAL ties the node to this ZooKeeper session, so it disappears if the session
            // ends; a second create on the same path fails with NODEEXISTS, which makes this the
            // mutual exclusion.
            zk.create(path, bytes, ZooDefs.Ids.READ_ACL_UNSAFE, CreateMode.EPHEMERAL);

            LOG.info().append("Acquired group lock: ").appendLast(groupId);

            return true;
        } catch (KeeperException | InterruptedException e) {

            if (e instanceof KeeperException) {
                KeeperException.Code code = ((KeeperException) e).code();

                if (code == KeeperException.Code.SESSIONEXPIRED) {
                    LOG.error("Failed to acquire group lock because ZK session expired");
                    return false;
                } else if (code == KeeperException.Code.NODEEXISTS) {
                    LOG.error("Failed to acquire group lock because group is already locked");
                    return false;
                }
            }

            LOG.error().append("Failed to acquire group lock: ").appendLast(e);
            return false;
        }
    }

    public static void deleteLock(ZooKeeper zk, ZkPathFactory pathFactory, String groupId) {
        String path = pathFactory.getGroupLockPath(groupId);

        try {
            // Version -1 deletes regardless of the node's version; a lock that is already gone
            // raises a KeeperException, which is wrapped.
            zk.delete(path, -1);

            LOG.info().append("Released group lock: ").appendLast(groupId);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (KeeperException e) {
            throw new RuntimeException(e);
        }
    }

    @CheckReturnValue
    public static boolean executeWithLock(
        ZooKeeper zk,
        ZkPathFactory pathFactory,
        String groupId,
        String nodeId,
        String coordinatorSession,
        Runnable runnable)
    {
        boolean gotLock = createGroupLock(zk, pathFactory, groupId, nodeId, coordinatorSession);

        // The runnable runs only when this call created the lock; the finally releases it even if
        // the runnable throws.
        if (gotLock) {
            try {
                runnable.run();
            } finally {
                deleteLock(zk, pathFactory, groupId);
            }
        }

        // False means the work was skipped, not that it failed.
        return gotLock;
    }

    /**
     * Other codes return normally, leaving the caller to handle them.
     */
    public static void checkForExpired(KeeperException e) throws ZkSessionExpiredException {
        if (e.code() == KeeperException.Code.SESSIONEXPIRED) {
            throw new ZkSessionExpiredException(e);
        }
    }

}
