// Replacement of the maker's anvil ControlAction (not served by any registry): what a handler asks of its reader.
package lansaren.anvil.util.concurrent.buffer;

public enum ControlAction {
    /** Take the data and go on. */
    CONTINUE,
    /** Leave the data, to be offered again. */
    ABORT,
    /** Take the data and stop reading. */
    BREAK,
    /** Take the data, commit the position and go on. */
    COMMIT
}
