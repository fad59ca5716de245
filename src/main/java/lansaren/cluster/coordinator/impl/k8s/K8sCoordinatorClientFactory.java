/*
 * Builds K8sCoordinatorClient instances that use the system clock and the configured election
 * timings. All timings are optional. The defaults are a 10 s lease, an 8 s renew deadline, a 2 s
 * retry period and a one-minute initial rendez-vous.
 */
package lansaren.cluster.coordinator.impl.k8s;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.cluster.coordinator.intf.CoordinatorClient;

import java.io.IOException;
import java.time.Duration;

public class K8sCoordinatorClientFactory implements Factory<CoordinatorClient> {
    /**
     * In the Kubernetes elector, non-leaders wait this long before trying to take the lease. The
     * defaults keep renewDeadline (8 s) below leaseDuration (10 s) and above retryPeriod (2 s).
     */
    @Optional
    @lansaren.anvil.util.annotation.Duration
    private Duration leaseDuration = Duration.ofSeconds(10);

    @Optional
    @lansaren.anvil.util.annotation.Duration
    private Duration renewDeadline = Duration.ofSeconds(8);

    @Optional
    @lansaren.anvil.util.annotation.Duration
    private Duration retryPeriod = Duration.ofSeconds(2);

    @Optional
    @lansaren.anvil.util.annotation.Duration
    private Duration initialRendezVousPeriod = Duration.ofMinutes(1);

    public Duration getLeaseDuration() {
        return leaseDuration;
    }

    public void setLeaseDuration(Duration leaseDuration) {
        this.leaseDuration = leaseDuration;
    }

    public Duration getRenewDeadline() {
        return renewDeadline;
    }

    public void setRenewDeadline(Duration renewDeadline) {
        this.renewDeadline = renewDeadline;
    }

    public Duration getRetryPeriod() {
        return retryPeriod;
    }

    public void setRetryPeriod(Duration retryPeriod) {
        this.retryPeriod = retryPeriod;
    }

    @Override
    public K8sCoordinatorClient create() {
        try {
            return new K8sCoordinatorClient(SystemEpochClock.INSTANCE, leaseDuration, renewDeadline, retryPeriod, initialRendezVousPeriod);
        } catch (IOException e) {
            throw new RuntimeException("Error creating K8S cluster coordinator", e);
        }
    }
}
