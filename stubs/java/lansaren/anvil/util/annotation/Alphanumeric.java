// Replacement of the maker's anvil annotation (not served by any registry): marks a long that holds an alphanumeric id (see AlphanumericCodec).
package lansaren.anvil.util.annotation;

public @interface Alphanumeric {
}
