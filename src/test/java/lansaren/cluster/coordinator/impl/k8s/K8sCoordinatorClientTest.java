package lansaren.cluster.coordinator.impl.k8s;

import lansaren.cluster.coordinator.intf.AttemptResult;
import lansaren.cluster.coordinator.message.ServerRole;
import lansaren.stubs.k8s.LeaseApiServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the Lease API stand-in, on the port of stubs/kubeconfig (the build sets KUBECONFIG and K8S_NAMESPACE).
 * The stand-in and both clients are left running: a client whose election stops exits the process.
 */
class K8sCoordinatorClientTest {

    @Test
    void twoNodesOfOneGroupElectOneLeader() throws Exception {
        // The server and both clients are never stopped; stopping a client's election would exit
        // the process.
        LeaseApiServer.start(LeaseApiServer.DEFAULT_PORT);
        final K8sCoordinatorClientFactory factory = new K8sCoordinatorClientFactory();

        final K8sCoordinatorClient first = factory.create();
        assertTrue(first.registerNode("KGROUP", "NODE1", 0));
        // The first node to register leads; the second stays a follower while the first holds the
        // lease.
        assertEquals(ServerRole.LEADER, first.determineServerRole(0));

        final K8sCoordinatorClient second = factory.create();
        assertTrue(second.registerNode("KGROUP", "NODE2", 0));
        assertEquals(ServerRole.FOLLOWER, second.determineServerRole(0));
        // Promotion fails temporarily, not permanently, because the first node still leads.
        assertEquals(AttemptResult.FAIL_TEMPORARY, second.attemptToBecomeLeaderFromFollower());
    }
}
