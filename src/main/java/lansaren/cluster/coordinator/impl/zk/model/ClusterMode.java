package lansaren.cluster.coordinator.impl.zk.model;

public enum ClusterMode {
    /**
     * Leader election applies to cluster.
     */
    NORMAL,

    /**
     * New leader can be elected only after current leader leaves cluster explicitly.
     */
    STANDALONE,

    /**
     * Leader election disabled. Leader elected once and cannot be replaced.
     */
    FIXED_LEADER;

    public static ClusterMode getByCliName(String cliName) {
        switch (cliName.toUpperCase()) {
            case "NORMAL":
                return NORMAL;
            case "STANDALONE":
                return STANDALONE;
            case "FIXED_LEADER":
            case "FIXEDLEADER":
                return FIXED_LEADER;
            default:
                return null;
        }
    }
}
