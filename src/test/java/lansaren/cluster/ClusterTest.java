package lansaren.cluster;

import lansaren.cluster.coordinator.impl.mock.MockCoordinatorClient;

import io.aeron.Aeron;
import io.aeron.driver.MediaDriver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ClusterTest {

    @TempDir
    Path directory;

    MediaDriver driver;
    Aeron aeron;

    @BeforeEach
    void launchDriver() {
        driver = TestNode.launchDriver();
        aeron = Aeron.connect(new Aeron.Context().aeronDirectoryName(driver.aeronDirectoryName()));
    }

    @AfterEach
    void closeDriver() {
        aeron.close();
        driver.close();
    }

    TestNode leader() {
        return new TestNode(aeron, "NODE1", TestNode.journal(directory.resolve("leader")), 40201, 40202,
                MockCoordinatorClient.createLeader());
    }

    TestNode follower() {
        return new TestNode(aeron, "NODE2", TestNode.journal(directory.resolve("follower")), 40202, 40201,
                MockCoordinatorClient.createFollower());
    }

    @Test
    void leaderReplicatesMessagesToFollower() throws Exception {
        final TestNode leader = leader();
        final TestNode follower = follower();
        leader.cluster.open();
        follower.cluster.open();

        TestNode.await(leader.cluster::isAppendAllowed);
        leader.offer("one");
        leader.offer("two");
        leader.offer("three");

        TestNode.await(() -> leader.events.size() == 6 && follower.events.size() == 6);
        assertEquals(List.of("@replay-begin", "@replay-end", "@MASTER", "one", "two", "three"), leader.events);
        assertEquals(List.of("@replay-begin", "@replay-end", "@SLAVE", "one", "two", "three"), follower.events);
        assertThrows(IllegalStateException.class, () -> follower.offer("not allowed"));

        leader.cluster.close();
        follower.cluster.close();
    }
}
