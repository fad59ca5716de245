// Replacement of the maker's anvil WorkerRunner (not served by any registry): runs a Worker on its own thread,
// calling doWork while it is active and idling by its strategy.
package lansaren.anvil.util.concurrent;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.LoggingExceptionHandler;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class WorkerRunner implements Disposable {

    private final Worker worker;
    private final IdleStrategy idleStrategy;
    private final LoggingExceptionHandler exceptionHandler;
    private final Thread thread;

    public WorkerRunner(final ThreadFactory threadFactory, final Worker worker, final IdleStrategy idleStrategy,
                        final LoggingExceptionHandler exceptionHandler) {
        this.worker = worker;
        this.idleStrategy = idleStrategy;
        this.exceptionHandler = exceptionHandler;
        this.thread = threadFactory.newThread(this::run);
    }

    @Override
    public void open() {
        thread.start();
    }

    public void signalToClose() {
        worker.deactivate();
    }

    public boolean awaitClose(final long timeout, final TimeUnit unit) {
        try {
            thread.join(Math.max(1, unit.toMillis(timeout)));
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return !thread.isAlive();
    }

    public void close(final long timeout, final TimeUnit unit) {
        signalToClose();
        awaitClose(timeout, unit);
    }

    @Override
    public void close() {
        close(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    private void run() {
        try {
            worker.onOpen();

            while (worker.active()) {
                int workDone = 0;

                try {
                    workDone = worker.doWork();
                } catch (final Throwable e) {
                    exceptionHandler.onException(e);
                }

                idleStrategy.idle(workDone);
            }
        } catch (final Throwable e) {
            exceptionHandler.onException(e);
        } finally {
            worker.onClose();
        }
    }
}
