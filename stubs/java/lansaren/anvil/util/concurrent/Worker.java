// Replacement of the maker's anvil Worker (not served by any registry): a duty cycle run by a WorkerRunner.
package lansaren.anvil.util.concurrent;

public interface Worker {

    void onOpen();

    /** @return the amount of work done, 0 when idle. */
    int doWork();

    /** @return false once the worker has finished. */
    boolean active();

    /** Signals the worker to finish. */
    void deactivate();

    void onClose();
}
