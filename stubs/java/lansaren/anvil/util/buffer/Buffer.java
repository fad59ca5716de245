// Replacement of the maker's anvil Buffer (not served by any registry): a read-only view of memory.
package lansaren.anvil.util.buffer;

import java.nio.ByteOrder;

public interface Buffer {

    /** @return the address of index 0 (absolute for off-heap memory). */
    long addressOffset();

    int capacity();

    byte getByte(int index);

    boolean getBool(int index);

    int getInt(int index);

    int getInt(int index, ByteOrder order);

    long getLong(int index, ByteOrder order);
}
