// Replacement of the maker's anvil Disposable (not served by any registry).
package lansaren.anvil.util;

public interface Disposable extends AutoCloseable {

    void open();

    @Override
    void close();
}
