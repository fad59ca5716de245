/*
 * Holds the settings for a ZooKeeper-backed coordinator client and builds one on demand. create
 * strips an optional "zk:" scheme from the connect URL and converts each duration to whole
 * milliseconds as an int. The checked IOException from building the client is rethrown unchecked.
 * Unless they are overridden, the defaults are a 10 s session timeout, a 5 s startup connect
 * timeout and a 2 s recreation interval.
 */
package lansaren.cluster.coordinator.impl.zk;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.cluster.coordinator.intf.CoordinatorClient;

import java.io.IOException;
import java.time.Duration;

public class ZkCoordinatorClientFactory implements Factory<CoordinatorClient> {

    /**
     * Must be set before create, since a null URL throws NullPointerException at the startsWith
     * check.
     */
    @Required
    private String connectUrl;

    @Optional
    private Duration sessionTimeout = Duration.ofSeconds(10);

    @Optional
    private Duration startupConnectTimeout = Duration.ofSeconds(5);

    @Optional
    @lansaren.anvil.util.annotation.Duration
    private Duration recreationAttemptInterval = Duration.ofSeconds(2);

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public Duration getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Duration sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public Duration getStartupConnectTimeout() {
        return startupConnectTimeout;
    }

    public void setStartupConnectTimeout(Duration startupConnectTimeout) {
        this.startupConnectTimeout = startupConnectTimeout;
    }

    public Duration getRecreationAttemptInterval() {
        return recreationAttemptInterval;
    }

    public void setRecreationAttemptInterval(Duration recreationAttemptInterval) {
        this.recreationAttemptInterval = recreationAttemptInterval;
    }

    @Override
    public CoordinatorClient create() {
        try {
            String connectionUrl = connectUrl;
            // For example, "zk:host1:2181" becomes "host1:2181". A URL without the prefix passes
            // through unchanged.
            if (connectUrl.startsWith("zk:"))  {
                connectionUrl = connectUrl.substring(3);
            }

            // For example, 10 s becomes 10000. The int casts wrap for durations above
            // Integer.MAX_VALUE milliseconds, about 24.8 days.
            return new ZkCoordinatorClientImpl(
                connectionUrl,
                (int) sessionTimeout.toMillis(),
                (int) startupConnectTimeout.toMillis(),
                (int) recreationAttemptInterval.toMillis()
            );
        } catch (IOException e){
            // The cause's message is copied into the new message, and the cause is kept for its
            // stack trace.
            throw new RuntimeException("Error creating Zookeeper client: " + e.getMessage(), e);

        }
    }
}
