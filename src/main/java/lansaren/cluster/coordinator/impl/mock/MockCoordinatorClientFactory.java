/*
 * Creates mock coordinator clients from a role string set through a bean-style setter. The role
 * must be set before create is called, because a null role fails in the client constructor.
 */
package lansaren.cluster.coordinator.impl.mock;

import lansaren.anvil.util.Factory;
import lansaren.cluster.coordinator.intf.CoordinatorClient;

public class MockCoordinatorClientFactory implements Factory<CoordinatorClient> {

    private String serverRole;

    public String getServerRole() {
        return serverRole;
    }

    public void setServerRole(String serverRole) {
        this.serverRole = serverRole;
    }

    @Override
    public CoordinatorClient create() {
        // Each call builds a new client. The role is uppercased there, so any letter case is
        // accepted.
        return new MockCoordinatorClient(serverRole);
    }
}
