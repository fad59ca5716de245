// Replacement of the maker's anvil StringUtil (not served by any registry).
package lansaren.anvil.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
