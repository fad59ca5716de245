// Replacement of the maker's anvil JournalSnapshotSelector (not served by any registry). This replacement writes no
// snapshots, so the one selector there is picks the journal as it stands.
package lansaren.anvil.journal.snapshot;

public final class JournalSnapshotSelector {

    private static final JournalSnapshotSelector LATEST = new JournalSnapshotSelector();

    private JournalSnapshotSelector() {
    }

    public static JournalSnapshotSelector latest() {
        return LATEST;
    }
}
