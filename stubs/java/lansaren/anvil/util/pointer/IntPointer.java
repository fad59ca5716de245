// Replacement of the maker's anvil IntPointer (not served by any registry): an int shared between threads.
package lansaren.anvil.util.pointer;

public interface IntPointer {

    int getWeak();

    int getVolatile();

    void setWeak(int value);

    void setOrdered(int value);
}
