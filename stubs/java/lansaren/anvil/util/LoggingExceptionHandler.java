// Replacement of the maker's anvil LoggingExceptionHandler (not served by any registry): logs what a worker throws.
package lansaren.anvil.util;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public final class LoggingExceptionHandler {

    public static final LoggingExceptionHandler DEFAULT = new LoggingExceptionHandler();

    private static final Log LOG = LogFactory.getLog(LoggingExceptionHandler.class);

    private LoggingExceptionHandler() {
    }

    public void onException(final Throwable e) {
        LOG.error("Worker failed: %s").with(e);
    }
}
