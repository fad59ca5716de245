/*
 * Mutable pair of a node id and a coordinator session string, exposed through getters and setters;
 * both fields start null until set.
 */
package lansaren.cluster.coordinator.impl.zk.model;

public class ZkRegistration {
    private String nodeId;
    private String coordinatorSession;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getCoordinatorSession() {
        return coordinatorSession;
    }

    public void setCoordinatorSession(String coordinatorSession) {
        this.coordinatorSession = coordinatorSession;
    }
}
