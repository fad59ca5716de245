// Replacement of the maker's gflog AppendableEntry (not served by any registry): a text sink that values are appended to.
package lansaren.gflog;

public interface AppendableEntry {

    AppendableEntry append(String value);

    AppendableEntry append(char value);

    AppendableEntry append(boolean value);

    AppendableEntry append(int value);

    AppendableEntry append(long value);

    AppendableEntry append(Object value);
}
