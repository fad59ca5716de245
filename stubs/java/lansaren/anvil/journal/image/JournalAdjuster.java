// Replacement of the maker's anvil JournalAdjuster (not served by any registry).
package lansaren.anvil.journal.image;

public final class JournalAdjuster {

    private JournalAdjuster() {
    }

    /**
     * Wipes what lies past the last complete record (a record cut short when the process died) and counts everything
     * before it as consumed: it has been replayed from the journal files.
     */
    public static void adjust(final JournalImage journal) {
        journal.adjust();
    }
}
