/*
 * Writes records into a segmented journal image in two ways. appendBlock copies a prepared record
 * block straight into the active segment and rolls to the next segment when the current one is
 * full. appendClusterNodeStatusEvent encodes a status event through a JournalProducer claim and
 * retries until a deadline. Both methods write to the JournalImage given to the constructor, and
 * every call reuses the instance's single claim and event objects.
 */
package lansaren.cluster.replicator;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalException;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.image.JournalProducer;
import lansaren.anvil.journal.image.JournalRecordClaim;
import lansaren.anvil.journal.image.JournalSegment;
import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.pointer.IntPointer;
import lansaren.anvil.util.pointer.LongPointer;
import lansaren.cluster.message.ClusterNodeStatusEventEncoder;
import lansaren.cluster.message.MutableClusterNodeStatusEvent;

/**
 * Low-level journal writer.
 */
class JournalAppender {
    /**
     * Retry window for a failed status-event claim, in epoch-clock units (milliseconds, going by
     * the exception text).
     */
    protected static final int APPEND_CLUSTER_NODE_STATUS_EVENT_TIMEOUT = 3_000;

    /**
     * Reused by every status-event append: it carries the buffer and offset the encoder writes
     * into, and it is committed after encoding.
     */
    protected final JournalRecordClaim claim = new JournalRecordClaim();
    protected final MutableClusterNodeStatusEvent clusterNodeStatusEvent = new MutableClusterNodeStatusEvent();

    protected final JournalImage journal;
    protected final JournalProducer producer;
    protected final EpochClock epochClock;

    public JournalAppender(JournalImage journal, EpochClock epochClock) {
        this.journal = journal;
        this.producer = new JournalProducer(journal);
        this.epochClock = epochClock;
    }

    /**
     * Returns the journal position after the block; when the next segment may not be entered yet,
     * returns that segment's start position and writes nothing.
     */
    public long appendBlock(long position, Buffer block, int blockOffset, int blockLength) {

        verifyAppendBlockParams(position, blockLength);

        final JournalImage journal = this.journal;

        final JournalSegment[] segments = journal.segments();
        final int segmentCapacity = journal.segmentSize();
        final int segmentShift = journal.segmentShift();
        final int segmentIndexMask = journal.segmentIndexMask();

        final IntPointer activeSegmentPointer = journal.activeSegmentPointer();

        int segmentNumber = activeSegmentPointer.getWeak();
        // The mask maps a growing segment number onto the slots of the segment array, so number 6
        // with mask 3 uses slot 2.
        JournalSegment segment = segments[segmentNumber & segmentIndexMask];

        LongPointer segmentTailPointer = segment.tailPointer();
        long segmentTail = segmentTailPointer.getWeak();

        int segmentOffset = Journal.segmentOffset(segmentTail);

        if (segmentOffset >= segmentCapacity) {
            // Roll to the next segment if it has been wiped
            ++segmentNumber;

            int dirtySegmentNumber = journal.dirtySegmentPointer().getVolatile();

            // A segment is refused while it is more than mask segments ahead of the dirty segment:
            // with mask 3 and dirty segment 5, number 8 may be entered but 9 returns early.
            if (segmentNumber > dirtySegmentNumber + segmentIndexMask)
                return Journal.position(segmentNumber, segmentShift);

            activeSegmentPointer.setWeak(segmentNumber);
            segment = segments[segmentNumber & segmentIndexMask];
            segmentTailPointer = segment.tailPointer();

            // Writing in the new segment starts at offset 0, from that segment's starting tail.
            segmentTail = Journal.segmentTail(segmentNumber);
            segmentOffset = 0;
        }

        long newSegmentTail = segmentTail + blockLength;

        // 1) Guarded write of segment tail
        segmentTailPointer.setOrdered(newSegmentTail);

        // 2) Copy the block, publishing the record length last
        AtomicBuffer buffer = segment.buffer();

        int recordLength = block.getInt(blockOffset);
        int messageType = block.getInt(blockOffset + 4);

        // During the copy the length slot holds -blockLength; the block's own length, read from
        // its first int, is stored last with an ordered write, after the type and the body.
        buffer.putIntOrdered(segmentOffset, -blockLength);
        buffer.putIntOrdered(segmentOffset + 4, messageType);

        // Only the body after the 8-byte length-and-type header is bulk-copied.
        buffer.putBytes(segmentOffset + 8, block, blockOffset + 8, blockLength - 8);

        buffer.putIntOrdered(segmentOffset, recordLength);

        return Journal.position(newSegmentTail, segmentShift);
    }

    public void appendClusterNodeStatusEvent(long groupId, long leaderNodeId, int term) {

        final MutableClusterNodeStatusEvent event = this.clusterNodeStatusEvent;
        event.setGroupId(groupId);
        event.setLeaderNodeId(leaderNodeId);
        event.setTerm(term);

        ClusterNodeStatusEventEncoder encoder = ClusterNodeStatusEventEncoder.INSTANCE;
        int type = encoder.getMessageType();
        int length = encoder.size(event);

        long position = producer.claim(type, length, claim);

        // A negative position means the claim failed; the deadline is computed only after this
        // first failure.
        if (position < 0) {
            // Retry the claim until the deadline passes
            final long timeout = APPEND_CLUSTER_NODE_STATUS_EVENT_TIMEOUT;
            final long deadline = epochClock.time() + timeout;

            do {
                position = producer.claim(type, length, claim);

                if (position >= 0)
                    break;
                else if (deadline <= epochClock.time())
                    throw new JournalException("Can't append ClusterNodeStatusEvent to journal in the specified timeout ms: " + timeout);

                Thread.yield();
            } while (true);
        }

        // The event is encoded straight into the claimed journal space, and commit completes the
        // record.
        encoder.encode(event, claim.buffer(), claim.messageOffset());
        claim.commit();
    }

    /**
     * These checks run only when Java assertions are enabled: position must equal the producer
     * position, and the block must be 8 to maxMessageLength bytes long and a multiple of 8.
     */
    protected void verifyAppendBlockParams(long position, int blockLength) {
        assert this.journal.producerPosition() == position;
        assert blockLength <= this.journal.maxMessageLength();
        assert blockLength >= Long.BYTES;
        assert BitUtil.isAligned(blockLength, Long.BYTES);
    }
}
