// Replacement of the maker's anvil annotation (not served by any registry): marks a value that may be left unset.
package lansaren.anvil.util.annotation;

public @interface Optional {
}
