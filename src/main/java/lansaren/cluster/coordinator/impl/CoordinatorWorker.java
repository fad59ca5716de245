/*
 * Drives a coordinator state machine from a worker loop. The constructor builds a sender over the
 * from-coordinator queue, a CoordinatorFSM, and a parser that reads the to-coordinator queue and
 * feeds the FSM. Each doWork call drains replicator messages, then polls the FSM for a timeout,
 * and sums the work done. deactivate or a caught error sets closeSignal, after which one final
 * drain runs and the worker reports itself inactive.
 */
package lansaren.cluster.coordinator.impl;

import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.Worker;
import lansaren.cluster.coordinator.impl.mock.MockCoordinatorClient;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.cluster.coordinator.intf.ReplicatorMessageReceiver;
import lansaren.cluster.coordinator.intf.ToReplicatorMessageSender;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public class CoordinatorWorker implements Worker {
    protected static final Log   LOG = LogFactory.getLog(CoordinatorWorker.class);

    private final ReplicatorMessageReceiver receiver;
    /**
     * Volatile so that a deactivate call made on another thread is seen by the loop.
     */
    protected volatile boolean closeSignal;
    protected volatile boolean stopped;
    private final CoordinatorFSM coordinator;

    public CoordinatorWorker(CoordinatorContext context) {
        final SystemEpochClock clock = SystemEpochClock.INSTANCE;
        final ToReplicatorMessageSender sender = new ReplicatorMessageSenderImpl(context.getFromCoordinatorQueue());
        CoordinatorClient coordinatorClient = context.getCoordinatorClient();
        if (coordinatorClient == null) {
            LOG.warn("Coordinator client is not set. Stub coordinator client will be used. No real cluster support.");
            coordinatorClient = MockCoordinatorClient.createFromSystemProperty();
        }
        coordinator = new CoordinatorFSM(coordinatorClient, clock, sender);
        // The FSM must exist before the parser, since the parser hands each decoded message to it.
        receiver = new ReplicatorMessageParserImpl(context.getToCoordinatorQueue(), coordinator);
    }

    private int processMessagesFromReplicator() {
        return receiver.receive();
    }

    private int processTimeouts() {
        boolean timedOut = coordinator.checkTimeout();
        return timedOut ? 1 : 0;
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }

    public int doWork() {
        int workDone = 0;

        // After close only one more drain runs before stopped is set; an error thrown by that
        // drain is not caught here.
        if (closeSignal) {
            if (!stopped) {
                processMessagesFromReplicator(); // the shutdown request sent on replicator close
                stopped = true;
                return 1;
            }
            else
                return 0;
        }

        try {
            workDone += processMessagesFromReplicator();
            workDone += processTimeouts();
        }
        catch (Throwable e) {
            // onError logs, sets closeSignal and returns 0, so a failing pass counts no work and
            // the next call takes the close path.
            workDone += onError(e);
        }

        return workDone;
    }

    @Override
    public boolean active() {
        return !stopped;
    }

    public void deactivate() {
        closeSignal = true;
    }

    protected int onError(Throwable e) {
        LOG.error("Closing due to error: %s").with(e);
        deactivate();
        return 0;
    }

}
