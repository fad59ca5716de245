/*
 * Wraps a single JournalRecordClaim and forwards buffer access, message offset, commit and abort
 * straight to it, adding no state or checks of its own.
 */
package lansaren.cluster;

import lansaren.anvil.journal.image.JournalRecordClaim;
import lansaren.anvil.util.buffer.MutableBuffer;

public final class ClusteredClaim {

    /**
     * Final, so every call on one instance reaches the same claim.
     */
    protected final JournalRecordClaim journalClaim = new JournalRecordClaim();

    public ClusteredClaim() {

    }

    public MutableBuffer buffer() {
        return journalClaim.buffer();
    }

    public int messageOffset() {
        return journalClaim.messageOffset();
    }

    public void commit() {
        journalClaim.commit();
    }

    public void abort() {
        journalClaim.abort();
    }

}
