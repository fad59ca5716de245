/*
 * Checked exception with a single shared INSTANCE, created once at class load.
 */
package lansaren.cluster.coordinator.impl.zk.zookeeper;

public class NoNodeException extends Exception {
    public static final NoNodeException INSTANCE = new NoNodeException();
}
