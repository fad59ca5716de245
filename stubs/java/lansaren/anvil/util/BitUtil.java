// Replacement of the maker's anvil BitUtil (not served by any registry), handing on to Agrona.
package lansaren.anvil.util;

public final class BitUtil {

    private BitUtil() {
    }

    public static boolean isAligned(final int value, final int alignment) {
        return org.agrona.BitUtil.isAligned(value, alignment);
    }
}
