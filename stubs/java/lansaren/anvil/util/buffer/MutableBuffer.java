// Replacement of the maker's anvil MutableBuffer (not served by any registry).
package lansaren.anvil.util.buffer;

import java.nio.ByteOrder;

public interface MutableBuffer extends Buffer {

    void wrap(long address, int length);

    void putByte(int index, byte value);

    void putBool(int index, boolean value);

    void putInt(int index, int value, ByteOrder order);

    void putLong(int index, long value, ByteOrder order);
}
