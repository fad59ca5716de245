// Replacement of the maker's anvil AtomicBuffer (not served by any registry): a buffer with ordered stores.
package lansaren.anvil.util.buffer;

public interface AtomicBuffer extends MutableBuffer {

    void putIntOrdered(int index, int value);

    void putBytes(int index, Buffer source, int sourceIndex, int length);
}
