// Replacement of the maker's anvil JsonUtil (not served by any registry).
package lansaren.anvil.util;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.gflog.AppendableEntry;

public final class JsonUtil {

    private JsonUtil() {
    }

    /** Writes an alphanumeric id as a JSON string, or null when it has no value. */
    public static void appendAlphanumeric(final long value, final AppendableEntry entry) {
        final String text = AlphanumericCodec.decode(value);

        if (text == null) {
            entry.append("null");
        } else {
            entry.append('"').append(text).append('"');
        }
    }
}
