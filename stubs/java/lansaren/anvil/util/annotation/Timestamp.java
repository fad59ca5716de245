// Replacement of the maker's anvil annotation (not served by any registry): marks a time in epoch milliseconds.
package lansaren.anvil.util.annotation;

public @interface Timestamp {
}
