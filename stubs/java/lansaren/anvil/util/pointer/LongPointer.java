// Replacement of the maker's anvil LongPointer (not served by any registry): a long shared between threads.
package lansaren.anvil.util.pointer;

public interface LongPointer {

    long getWeak();

    long getVolatile();

    void setWeak(long value);

    void setOrdered(long value);
}
