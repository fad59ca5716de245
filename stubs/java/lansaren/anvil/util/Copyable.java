// Replacement of the maker's anvil Copyable (not served by any registry).
package lansaren.anvil.util;

public interface Copyable {

    Copyable copy();
}
