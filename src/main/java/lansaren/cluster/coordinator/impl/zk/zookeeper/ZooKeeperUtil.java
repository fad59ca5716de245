package lansaren.cluster.coordinator.impl.zk.zookeeper;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public final class ZooKeeperUtil {

    private ZooKeeperUtil() {
    }

    /**
     * Creates the missing parents of the path, then the path itself with the data.
     */
    public static void createRecursive(ZooKeeper zk, String path, byte[] data) throws KeeperException, InterruptedException {
        // Visits every '/' after the leading one, so "/a/b/c" yields the parents "/a" and "/a/b".
        // A path with no further slash creates no parents.
        for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
            String parent = path.substring(0, slash);
            if (zk.exists(parent, false) == null) {
                try {
                    zk.create(parent, new byte[] {}, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                    // created by another client since the check
                }
            }
        }

        // This create is not guarded: it throws NodeExistsException if the path itself already
        // exists.
        zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    /**
     * Deletes every descendant of the path, leaving the path itself.
     */
    public static void deleteRecursive(ZooKeeper zk, String path) throws KeeperException, InterruptedException {
        for (String child : zk.getChildren(path, false)) {
            String childPath = path + "/" + child;
            deleteRecursive(zk, childPath);
            // Children go first because ZooKeeper refuses to delete a node that still has
            // children. Version -1 deletes whatever the node's version is.
            zk.delete(childPath, -1);
        }
    }
}
