// Replacement of the maker's anvil JournalRecordClaim (not served by any registry): a record reserved in the journal,
// readable once committed.
package lansaren.anvil.journal.image;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.util.buffer.UnsafeBuffer;

public class JournalRecordClaim {

    private UnsafeBuffer buffer;
    private int recordOffset;
    private int recordLength;

    void wrap(final UnsafeBuffer buffer, final int recordOffset, final int recordLength) {
        this.buffer = buffer;
        this.recordOffset = recordOffset;
        this.recordLength = recordLength;
    }

    public UnsafeBuffer buffer() {
        return buffer;
    }

    public int messageOffset() {
        return recordOffset + Journal.HEADER_LENGTH;
    }

    public void commit() {
        buffer.putIntOrdered(recordOffset, recordLength);
    }

    /** Turns the record into padding, which readers skip. */
    public void abort() {
        buffer.putInt(recordOffset + 4, Journal.PADDING_TYPE);
        commit();
    }
}
