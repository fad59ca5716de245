// Replacement of the maker's anvil JournalConsumer (not served by any registry): reads committed records of the
// journal's ring. read moves the journal's consumer position; blockPeek reads from a given position and moves nothing.
package lansaren.anvil.journal.image;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.ControlAction;
import lansaren.anvil.util.concurrent.buffer.ControlledBlockHandler;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;

import org.agrona.BitUtil;

public class JournalConsumer {

    private final JournalImage journal;

    public JournalConsumer(final JournalImage journal) {
        this.journal = journal;
    }

    /**
     * Hands each committed message before the position limit to the handler, skipping padding.
     *
     * @return the number of messages read.
     */
    public int read(final MessageHandler handler, final int limit, final long positionLimit) {
        long position = journal.consumerPositionPointer().getWeak();
        int messages = 0;

        try {
            while (messages < limit && position < positionLimit) {
                final UnsafeBuffer buffer = segmentBuffer(position);
                final int offset = (int) (position & (journal.segmentSize() - 1));
                final int length = buffer == null ? 0 : buffer.getIntVolatile(offset);

                if (length <= 0) {
                    break;
                }

                final int type = buffer.getInt(offset + 4);
                position += BitUtil.align(length, Journal.ALIGNMENT);

                if (type != Journal.PADDING_TYPE) {
                    messages++;
                    handler.onMessage(type, buffer, offset + Journal.HEADER_LENGTH, length - Journal.HEADER_LENGTH);
                }
            }
        } finally {
            journal.consumerPositionPointer().setOrdered(position);
        }

        return messages;
    }

    /**
     * Hands up to limit blocks of committed records from the position on, each of whole records in one segment and no
     * longer than maxLength (but at least one record) nor the journal's max message length.
     *
     * @return the position after the last block the handler took.
     */
    public long blockPeek(final ControlledBlockHandler handler, long position, final int limit, final int maxLength) {
        final int maxBlockLength = Math.min(maxLength, journal.maxMessageLength());

        for (int blocks = 0; blocks < limit; blocks++) {
            final UnsafeBuffer buffer = segmentBuffer(position);

            if (buffer == null) {
                break;
            }

            final int offset = (int) (position & (journal.segmentSize() - 1));
            int blockLength = 0;

            while (offset + blockLength < journal.segmentSize()) {
                final int length = buffer.getIntVolatile(offset + blockLength);
                final int alignedLength = BitUtil.align(length, Journal.ALIGNMENT);

                if (length <= 0 || (blockLength > 0 && blockLength + alignedLength > maxBlockLength)) {
                    break;
                }

                blockLength += alignedLength;
            }

            if (blockLength == 0) {
                break;
            }

            final ControlAction action = handler.onBlock(position, buffer, offset, blockLength);

            if (action == ControlAction.ABORT) {
                break;
            }

            position += blockLength;

            if (action == ControlAction.BREAK) {
                break;
            }
        }

        return position;
    }

    /** @return the buffer of the segment that holds the position, or null if that segment is not written yet. */
    private UnsafeBuffer segmentBuffer(final long position) {
        final int segmentNumber = (int) (position >>> journal.segmentShift());

        if (segmentNumber > journal.activeSegmentPointer().getVolatile()) {
            return null;
        }

        return journal.segments()[segmentNumber & journal.segmentIndexMask()].unsafeBuffer();
    }
}
