/*
 * Builds slash-separated paths rooted at "/prefix/groupId". The long overloads first turn ids into
 * strings with AlphanumericCodec.decode, so each long overload returns the same path as the String
 * overload given the decoded id. Under the group root sit "nodes", "nodes/<nodeId>", "leader" and
 * "config".
 */
package lansaren.cluster.coordinator.impl.zk;

import lansaren.anvil.util.codec.AlphanumericCodec;

public class ZkPathFactory {

    private final String prefix;

    public ZkPathFactory(String prefix) {
        this.prefix = prefix;
    }

    public String getGroupRootNodePath(String groupId) {
        // Nothing is validated, so a prefix or id that contains "/" adds extra path levels.
        return "/" + prefix + "/" + groupId;
    }

    public String getGroupRootNodePath(long groupId) {
        return getGroupRootNodePath(AlphanumericCodec.decode(groupId));
    }

    public String getGroupNodesPath(long groupId) {
        return getGroupRootNodePath(groupId) + "/nodes";
    }

    public String getGroupNodesPath(String groupId) {
        return getGroupRootNodePath(groupId) + "/nodes";
    }

    public String getNodeRegistrationPath(long groupId, long nodeId) {
        // For example, with prefix "cluster", a group decoding to "g1" and a node decoding to "n1"
        // give "/cluster/g1/nodes/n1".
        return getGroupNodesPath(groupId) + "/" + AlphanumericCodec.decode(nodeId);
    }

    public String getGroupLockPath(long groupId) {
        return getGroupRootNodePath(groupId) + "/leader";
    }

    public String getGroupLockPath(String groupId) {
        // With prefix "cluster", "g1" gives "/cluster/g1/leader".
        return getGroupRootNodePath(groupId) + "/leader";
    }

    public String getGroupConfigPath(long groupId) {
        return getGroupRootNodePath(groupId) + "/config";
    }

    public String getGroupConfigPath(String groupId) {
        return getGroupRootNodePath(groupId) + "/config";
    }

}
