// Replacement of the maker's anvil annotation (not served by any registry): marks a duration.
package lansaren.anvil.util.annotation;

public @interface Duration {
}
