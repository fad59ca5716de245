// Replacement of the maker's anvil AsyncDisposable (not served by any registry).
package lansaren.anvil.util;

import java.util.concurrent.TimeUnit;

public interface AsyncDisposable extends Disposable {

    void signalToClose();

    void close(long timeout, TimeUnit unit);

    boolean awaitClose(long timeout, TimeUnit unit);
}
