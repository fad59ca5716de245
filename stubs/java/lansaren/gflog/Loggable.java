// Replacement of the maker's gflog Loggable (not served by any registry): an object that writes itself into a log entry.
package lansaren.gflog;

public interface Loggable {

    void appendTo(AppendableEntry entry);
}
