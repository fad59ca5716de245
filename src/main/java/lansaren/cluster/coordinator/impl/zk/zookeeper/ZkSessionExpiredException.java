package lansaren.cluster.coordinator.impl.zk.zookeeper;

import org.apache.zookeeper.KeeperException;

/**
 * Exception thrown when coordinator client session expired.
 */
public class ZkSessionExpiredException extends Exception {
    public ZkSessionExpiredException(KeeperException cause) {
        super(cause);
    }
}
