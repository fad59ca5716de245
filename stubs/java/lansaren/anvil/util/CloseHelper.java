// Replacement of the maker's anvil CloseHelper (not served by any registry): closes each resource that is not null,
// all of them even when one fails, then rethrows the first failure.
package lansaren.anvil.util;

public final class CloseHelper {

    private CloseHelper() {
    }

    public static void close(final AutoCloseable... resources) {
        RuntimeException failure = null;

        for (final AutoCloseable resource : resources) {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (final Exception e) {
                if (failure == null) {
                    failure = new RuntimeException("Failed to close " + resource, e);
                }
            }
        }

        if (failure != null) {
            throw failure;
        }
    }
}
