/*
 * Mutable pair of strings holding a leader node id and a coordinator session, with plain getters
 * and setters; a new instance has both fields null.
 */
package lansaren.cluster.coordinator.impl.zk.model;

public class ZkGroupLock {
    private String leaderNodeId;
    private String coordinatorSession;

    public String getLeaderNodeId() {
        return leaderNodeId;
    }

    public void setLeaderNodeId(String leaderNodeId) {
        this.leaderNodeId = leaderNodeId;
    }

    public String getCoordinatorSession() {
        return coordinatorSession;
    }

    public void setCoordinatorSession(String coordinatorSession) {
        this.coordinatorSession = coordinatorSession;
    }
}
