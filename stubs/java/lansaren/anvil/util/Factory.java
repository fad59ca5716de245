// Replacement of the maker's anvil Factory (not served by any registry).
package lansaren.anvil.util;

public interface Factory<T> {

    T create();
}
