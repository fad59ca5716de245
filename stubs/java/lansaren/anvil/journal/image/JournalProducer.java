// Replacement of the maker's anvil JournalProducer (not served by any registry): appends records to the journal,
// rolling to the next segment when a record doesn't fit.
package lansaren.anvil.journal.image;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;

import org.agrona.BitUtil;

public class JournalProducer {

    private final JournalImage journal;

    public JournalProducer(final JournalImage journal) {
        this.journal = journal;
    }

    public long write(final int messageType, final Buffer body, final int offset, final int length) {
        return write(messageType, body, offset, length, journal.maxWindowLength());
    }

    public long write(final int messageType, final Buffer body, final int offset, final int length, final int windowLimit) {
        final JournalRecordClaim claim = new JournalRecordClaim();
        final long position = claim(messageType, length, claim, windowLimit);

        if (position >= 0) {
            claim.buffer().putBytes(claim.messageOffset(), body, offset, length);
            claim.commit();
        }

        return position;
    }

    public long claim(final int messageType, final int bodyLength, final JournalRecordClaim claim) {
        return claim(messageType, bodyLength, claim, journal.maxWindowLength());
    }

    /**
     * Reserves a record unless the journal's unconsumed data would then exceed the window limit, or the next segment
     * is not free yet.
     *
     * @return the position after the record, or -1 when it can't be reserved now.
     */
    public long claim(final int messageType, final int bodyLength, final JournalRecordClaim claim, final int windowLimit) {
        final int recordLength = Journal.HEADER_LENGTH + bodyLength;
        final int alignedLength = BitUtil.align(recordLength, Journal.ALIGNMENT);

        if (alignedLength > journal.maxMessageLength()) {
            throw new IllegalArgumentException("Message length " + bodyLength + " exceeds max journal message length");
        }

        final int segmentSize = journal.segmentSize();
        final int segmentShift = journal.segmentShift();

        synchronized (journal) {
            int segmentNumber = journal.activeSegmentPointer().getVolatile();
            JournalSegment segment = journal.segments()[segmentNumber & journal.segmentIndexMask()];
            long segmentTail = segment.tailPointer().getWeak();
            int segmentOffset = Journal.segmentOffset(segmentTail);
            final boolean roll = segmentOffset + alignedLength > segmentSize;
            final long recordPosition = roll ?
                    Journal.position(segmentNumber + 1, segmentShift) : Journal.position(segmentTail, segmentShift);

            if (recordPosition + alignedLength - journal.consumerPosition() > windowLimit) {
                return -1;
            }

            if (roll) {
                if (segmentOffset < segmentSize) {
                    segmentTail = Journal.segmentTail(segmentNumber) + segmentSize;
                    segment.tailPointer().setOrdered(segmentTail);
                    segment.unsafeBuffer().putInt(segmentOffset + 4, Journal.PADDING_TYPE);
                    segment.unsafeBuffer().putIntOrdered(segmentOffset, segmentSize - segmentOffset);
                }

                if (++segmentNumber > journal.dirtySegmentPointer().getVolatile() + journal.segmentIndexMask()) {
                    return -1;
                }

                journal.activeSegmentPointer().setOrdered(segmentNumber);
                segment = journal.segments()[segmentNumber & journal.segmentIndexMask()];
                segmentTail = Journal.segmentTail(segmentNumber);
                segmentOffset = 0;
            }

            final long newSegmentTail = segmentTail + alignedLength;
            segment.tailPointer().setOrdered(newSegmentTail);

            final UnsafeBuffer buffer = segment.unsafeBuffer();
            buffer.putIntOrdered(segmentOffset, -recordLength);
            buffer.putInt(segmentOffset + 4, messageType);

            claim.wrap(buffer, segmentOffset, recordLength);
            return Journal.position(newSegmentTail, segmentShift);
        }
    }
}
