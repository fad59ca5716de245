package lansaren.cluster.service;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.cluster.ClusterRole;

/**
 * A service hosted on a cluster node, provides a generic lifecycle management methods:
 * <ul>
 *     <li>{@link #open()}</li>
 *     <li>{@link #close()}</li>
 *     <li>{@link #doFirst()}</li>
 *     <li>{@link #doLast(int)}</li>
 *     <li>{@link #onReplayBegin()}</li>
 *     <li>{@link #onReplayEnd()}</li>
 *     <li>{@link #onMessage(int, Buffer, int, int)}</li>
 * </ul>
 */
public interface ClusteredService extends Disposable {
    /**
     * Called when journal replay occurs as the very first step of the replay mode initiated.
     */
    void onReplayBegin ();

    /**
     * Called when journal replay has finished and we are about to switch to regular operation mode.
     */
    void onReplayEnd ();

    /**
     * Called when node role changes from master to slave or vice versa.
     */
    void onRoleChange (ClusterRole newRole);

    /**
     * Called on each duty cycle of ClusteredJournalService, before message processing.
     *
     * @return 0 if no work was performed, any other integer otherwise.
     */
    int doFirst ();

    /**
     * Called on each duty cycle of ClusteredJournalService, after message processing.
     * Method arguments tell the service how much work has been done in different contexts.
     *
     * @param basicWorkDone - work amount done by ClusteredJournalService itself
     * @return 0 if no work was performed, any other integer otherwise.
     */
    int doLast (int basicWorkDone);

    /**
     * The main message processing method: really all messages to play with are coming as input values of this method.
     *
     * @param messageType assigned to this type of messages
     * @param buffer      message content stored in the buffer
     * @param offset      the message content start offset within the buffer
     * @param length      the message content length
     */
    void onMessage (int messageType, Buffer buffer, int offset, int length);

    /**
     * Signal that this clustered service has to shut down.
     * That's an out-of-thread way of shutdown, which does not mean immediate await.
     * The service may complete a lot of background activities after that.
     * <pre>
     *     Derived classes can implement this signal in the following way:
     *     - just raise a flag named e.g. wantsToClose (because it's usually a volatile field),
     *     - then check this flag in doFirst (or in some other duty cycle hook-method),
     *       and if it is true, close down some or all of in-house threads.
     *     - override readyToClose to return true when the shutdown is completed,
     *       at this moment the service thread will terminate its execution loop.
     * </pre>
     *
     * @see #wantsToClose
     * @see #readyToClose()
     */
    void signalToClose ();

    /**
     * Will be polled periodically, after it returns true, worker thread will gracefully close.
     * Example of closing procedure:
     * <pre>
     *    1. Set some volatile field to indicate the wish to close.
     *    2. When duty cycle hooks (doFirst/doLast) are invoked, shutdown in-house recording and replication threads.
     *    3. after they've stopped, return true from this method
     * </pre>
     */
    default boolean wantsToClose () {
        // The default of true leaves only the close signal and readyToClose deciding when the
        // worker stops. A service must override this to hold the worker open while it shuts down.
        return true;
    }

    /**
     * Decide the worker is ready to terminate.
     * Will be polled periodically, after it returns true, worker thread will gracefully close.
     * Example of closing procedure:
     * <pre>
     *    1. Set some volatile field to indicate the wish to close.
     *    2. When duty cycle hooks (doFirst/doLast) are invoked, shutdown in-house recording and replication threads.
     *    3. after they've stopped, return true from this method
     * </pre>
     *
     * @see #signalToClose()
     * @see #wantsToClose()
     */
    default boolean readyToClose () {
        // With both defaults left in place, the worker's active() turns false on the first poll
        // after deactivate() raises the signal. Return false here until background threads have
        // stopped, so the duty cycle keeps running them down.
        return true;
    }
}
