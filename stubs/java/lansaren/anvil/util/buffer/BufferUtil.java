// Replacement of the maker's anvil BufferUtil (not served by any registry), handing on to Agrona.
package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

public final class BufferUtil {

    private BufferUtil() {
    }

    /** Allocates direct memory at an aligned address, its length rounded up to the alignment. */
    public static ByteBuffer allocateDirectAlignedAndPadded(final int length, final int alignment) {
        return org.agrona.BufferUtil.allocateDirectAligned(org.agrona.BitUtil.align(length, alignment), alignment);
    }
}
