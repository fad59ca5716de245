package lansaren.cluster.coordinator.intf;

public enum AttemptResult {
    /**
     * Attempt was successful, and new role was obtained.
     */
    SUCCESS,

    /**
     * Temporary ZooKeeper failure occurred, only retry attempt should be done.
     */
    FAIL_TEMPORARY,

    /**
     * Unrecoverable failure occurred, notification should be send to admin.
     */
    FAIL_PERMANENTLY,

    /**
     * Invalid state was discovered from ZK, coordinator could not start.
     */
    INVALID_STATE
}
