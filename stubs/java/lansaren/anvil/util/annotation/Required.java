// Replacement of the maker's anvil annotation (not served by any registry): marks a value that must be set.
package lansaren.anvil.util.annotation;

public @interface Required {
}
