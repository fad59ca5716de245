// Replacement of the maker's anvil OpenHelper (not served by any registry): opens the resources in order.
package lansaren.anvil.util;

public final class OpenHelper {

    private OpenHelper() {
    }

    public static void open(final Disposable... resources) {
        for (final Disposable resource : resources) {
            resource.open();
        }
    }
}
