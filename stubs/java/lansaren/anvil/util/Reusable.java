// Replacement of the maker's anvil Reusable (not served by any registry).
package lansaren.anvil.util;

public interface Reusable {

    void reuse();
}
