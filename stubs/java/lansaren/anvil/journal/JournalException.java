// Replacement of the maker's anvil JournalException (not served by any registry).
package lansaren.anvil.journal;

public class JournalException extends RuntimeException {

    public JournalException(final String message) {
        super(message);
    }
}
