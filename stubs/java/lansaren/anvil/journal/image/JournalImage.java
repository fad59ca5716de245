// Replacement of the maker's anvil JournalImage (not served by any registry): a journal kept in a directory of segment
// files (layout in Journal). A ring of segmentCount segments is mapped into memory at a time: segment numbers from the
// dirty one (the oldest not yet freed) on. The swapper frees a segment once it is full and consumed, mapping the file
// of the segment that follows the ring in its place. Mapped files survive a stop and a kill of the process; the
// creation time is kept in a file beside the segments.
package lansaren.anvil.journal.image;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalException;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.pointer.IntPointer;
import lansaren.anvil.util.pointer.LongPointer;
import lansaren.anvil.util.pointer.UnsafeIntPointer;
import lansaren.anvil.util.pointer.UnsafeLongPointer;

import org.agrona.BitUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

public class JournalImage implements AutoCloseable {

    private final Path directory;
    private final int segmentSize;
    private final int segmentShift;
    private final int segmentIndexMask;
    private final int maxMessageLength;
    private final long creationTime;
    private final JournalSegment[] segments;
    private final UnsafeIntPointer activeSegment = new UnsafeIntPointer();
    private final UnsafeIntPointer dirtySegment = new UnsafeIntPointer();
    private final UnsafeLongPointer consumerPosition = new UnsafeLongPointer();

    /**
     * Opens the journal in the directory, creating it if there is none.
     *
     * @param segmentSize      the length of a segment, a power of two.
     * @param segmentCount     the number of segments mapped at a time, a power of two, at least 2.
     * @param maxMessageLength the max length of a record (8-byte header included), a multiple of 8 up to segmentSize.
     */
    public JournalImage(final Path directory, final int segmentSize, final int segmentCount, final int maxMessageLength) {
        if (!BitUtil.isPowerOfTwo(segmentSize) || !BitUtil.isPowerOfTwo(segmentCount) || segmentCount < 2 ||
                maxMessageLength > segmentSize || !BitUtil.isAligned(maxMessageLength, Journal.ALIGNMENT)) {
            throw new IllegalArgumentException("Invalid journal geometry");
        }

        this.directory = directory;
        this.segmentSize = segmentSize;
        this.segmentShift = Integer.numberOfTrailingZeros(segmentSize);
        this.segmentIndexMask = segmentCount - 1;
        this.maxMessageLength = maxMessageLength;
        this.segments = new JournalSegment[segmentCount];

        try {
            Files.createDirectories(directory);
            final Path creationTimeFile = directory.resolve("creation-time");

            if (!Files.exists(creationTimeFile)) {
                Files.writeString(creationTimeFile, Long.toString(System.currentTimeMillis()));
            }

            this.creationTime = Long.parseLong(Files.readString(creationTimeFile).trim());
        } catch (final IOException e) {
            throw new JournalException("Can't open journal directory " + directory + ": " + e);
        }

        final int lastWritten = lastWrittenSegment();
        final JournalSegment last = mapSegment(lastWritten);
        final int offset = recordsEnd(last.unsafeBuffer());
        final int active = offset == segmentSize ? lastWritten + 1 : lastWritten;

        last.tailPointer().setWeak(Journal.segmentTail(lastWritten) + offset);

        for (int number = active; number <= active + segmentIndexMask; number++) {
            segments[number & segmentIndexMask] = number == lastWritten ? last : mapSegment(number);
        }

        activeSegment.setWeak(active);
        dirtySegment.setWeak(active);
        consumerPosition.setWeak(Journal.position(active, segmentShift));
    }

    public Path directory() {
        return directory;
    }

    public long creationTime() {
        return creationTime;
    }

    public int maxMessageLength() {
        return maxMessageLength;
    }

    /** @return the most data the journal holds unconsumed: its ring of segments. */
    public int maxWindowLength() {
        return segmentSize * segments.length;
    }

    public JournalSegment[] segments() {
        return segments;
    }

    public int segmentSize() {
        return segmentSize;
    }

    public int segmentShift() {
        return segmentShift;
    }

    public int segmentIndexMask() {
        return segmentIndexMask;
    }

    public IntPointer activeSegmentPointer() {
        return activeSegment;
    }

    public IntPointer dirtySegmentPointer() {
        return dirtySegment;
    }

    public LongPointer consumerPositionPointer() {
        return consumerPosition;
    }

    public long consumerPosition() {
        return consumerPosition.getVolatile();
    }

    public long producerPosition() {
        final int active = activeSegment.getVolatile();
        return Journal.position(segments[active & segmentIndexMask].tailPointer().getVolatile(), segmentShift);
    }

    /**
     * Frees the dirty segment if it is full and consumed: writes it out and maps the segment that follows the ring in
     * its slot.
     *
     * @return true if a segment was freed.
     */
    public boolean swap() {
        final int dirty = dirtySegment.getWeak();

        if (dirty >= activeSegment.getVolatile() || consumerPosition.getVolatile() < Journal.position(dirty + 1, segmentShift)) {
            return false;
        }

        segments[dirty & segmentIndexMask].force();
        segments[dirty & segmentIndexMask] = mapSegment(dirty + segmentIndexMask + 1);
        dirtySegment.setOrdered(dirty + 1);
        return true;
    }

    void adjust() {
        final int active = activeSegment.getWeak();
        final JournalSegment segment = segments[active & segmentIndexMask];
        final int offset = Journal.segmentOffset(segment.tailPointer().getWeak());

        segment.unsafeBuffer().setMemory(offset, segmentSize - offset, (byte) 0);
        consumerPosition.setWeak(producerPosition());
    }

    @Override
    public void close() {
        for (final JournalSegment segment : segments) {
            segment.force();
        }
    }

    /** @return the offset after the last complete record of a segment. */
    private int recordsEnd(final UnsafeBuffer buffer) {
        int offset = 0;

        while (offset < segmentSize) {
            final int length = buffer.getIntVolatile(offset);

            if (length <= 0) {
                break;
            }

            offset += BitUtil.align(length, Journal.ALIGNMENT);
        }

        return offset;
    }

    private int lastWrittenSegment() {
        try (Stream<Path> files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(Journal.SEGMENT_SUFFIX))
                    .mapToInt(name -> Integer.parseInt(name.substring(0, name.length() - Journal.SEGMENT_SUFFIX.length())))
                    .filter(number -> firstRecordLength(number) > 0)
                    .max()
                    .orElse(0);
        } catch (final IOException e) {
            throw new JournalException("Can't list journal directory " + directory + ": " + e);
        }
    }

    private int firstRecordLength(final int number) {
        final ByteBuffer length = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.nativeOrder());

        try (FileChannel channel = FileChannel.open(Journal.segmentFile(directory, number), StandardOpenOption.READ)) {
            return channel.read(length, 0) == Integer.BYTES ? length.getInt(0) : 0;
        } catch (final IOException e) {
            throw new JournalException("Can't read journal segment " + number + ": " + e);
        }
    }

    private JournalSegment mapSegment(final int number) {
        final Path file = Journal.segmentFile(directory, number);

        try (FileChannel channel = FileChannel.open(file,
                StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            return new JournalSegment(channel.map(FileChannel.MapMode.READ_WRITE, 0, segmentSize), Journal.segmentTail(number));
        } catch (final IOException e) {
            throw new JournalException("Can't map journal segment " + file + ": " + e);
        }
    }
}
