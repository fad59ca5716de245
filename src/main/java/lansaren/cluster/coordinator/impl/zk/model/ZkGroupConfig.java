/*
 * Mutable holder for a group's stored settings: the first and last leader node ids, a cluster
 * term, a cluster mode and an expected journal position. It can be built empty and filled through
 * setters, or set whole by the five-argument constructor; both paths write the same fields.
 */
package lansaren.cluster.coordinator.impl.zk.model;

public class ZkGroupConfig {
    private String initialLeaderNodeId;
    private String lastLeaderNodeId;
    /**
     * These are the values the empty constructor leaves in place: the term stays
     * Integer.MIN_VALUE, the position stays Long.MIN_VALUE and the mode stays null until a setter
     * changes them.
     */
    private int clusterTermId = Integer.MIN_VALUE;
    private ClusterMode clusterMode = null;
    private long expectedJournalPosition = Long.MIN_VALUE;

    public ZkGroupConfig() {
    }

    /**
     * Copies each argument as given; no value is checked or replaced by a default.
     */
    public ZkGroupConfig(String initialLeaderNodeId, String lastLeaderNodeId, int clusterTermId, ClusterMode clusterMode, long expectedJournalPosition) {
        this.initialLeaderNodeId = initialLeaderNodeId;
        this.lastLeaderNodeId = lastLeaderNodeId;
        this.clusterTermId = clusterTermId;
        this.clusterMode = clusterMode;
        this.expectedJournalPosition = expectedJournalPosition;
    }

    public String getInitialLeaderNodeId() {
        return initialLeaderNodeId;
    }

    public void setInitialLeaderNodeId(String initialLeaderNodeId) {
        this.initialLeaderNodeId = initialLeaderNodeId;
    }

    public String getLastLeaderNodeId() {
        return lastLeaderNodeId;
    }

    public void setLastLeaderNodeId(String lastLeaderNodeId) {
        this.lastLeaderNodeId = lastLeaderNodeId;
    }

    public int getClusterTermId() {
        return clusterTermId;
    }

    public void setClusterTermId(int clusterTermId) {
        this.clusterTermId = clusterTermId;
    }

    public ClusterMode getClusterMode() {
        return clusterMode;
    }

    public void setClusterMode(ClusterMode clusterMode) {
        this.clusterMode = clusterMode;
    }

    public long getExpectedJournalPosition() {
        return expectedJournalPosition;
    }

    public void setExpectedJournalPosition(long expectedJournalPosition) {
        this.expectedJournalPosition = expectedJournalPosition;
    }
}
