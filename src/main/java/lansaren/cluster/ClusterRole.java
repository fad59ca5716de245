/*
 * Defines three role constants, SLAVE, MASTER and UNKNOWN, with no further state or behaviour.
 */
package lansaren.cluster;

public enum ClusterRole {

    SLAVE,

    MASTER,

    UNKNOWN;

}
