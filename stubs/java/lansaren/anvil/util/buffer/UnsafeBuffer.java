// Replacement of the maker's anvil UnsafeBuffer (not served by any registry), handing on to Agrona's UnsafeBuffer.
package lansaren.anvil.util.buffer;

import org.agrona.DirectBuffer;

import java.nio.ByteBuffer;

public class UnsafeBuffer extends org.agrona.concurrent.UnsafeBuffer implements AtomicBuffer {

    public UnsafeBuffer() {
        super();
    }

    public UnsafeBuffer(final byte[] bytes) {
        super(bytes);
    }

    public UnsafeBuffer(final ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public boolean getBool(final int index) {
        return getByte(index) != 0;
    }

    @Override
    public void putBool(final int index, final boolean value) {
        putByte(index, (byte) (value ? 1 : 0));
    }

    /** The source is an UnsafeBuffer, the one implementation of Buffer. */
    @Override
    public void putBytes(final int index, final Buffer source, final int sourceIndex, final int length) {
        putBytes(index, (DirectBuffer) source, sourceIndex, length);
    }
}
