// Replacement of the maker's anvil Journal (not served by any registry): the layout of a journal.
// A journal is a row of segment files, each segmentSize() == 1 << segmentShift() bytes. A segment tail holds the segment
// number in its high 32 bits and the offset in the segment in its low 32 bits; a position is linear:
// (segment number << segment shift) + offset. A record is 8-byte aligned: int length (header included, written last,
// negative while being written, 0 where nothing is written yet), int type, body. A record that doesn't fit in the rest
// of a segment is preceded by a padding record that fills it.
package lansaren.anvil.journal;

import java.nio.file.Path;

public final class Journal {

    public static final int HEADER_LENGTH = 8;
    public static final int ALIGNMENT = 8;
    public static final int PADDING_TYPE = -1;
    public static final String SEGMENT_SUFFIX = ".segment";

    private Journal() {
    }

    public static long segmentTail(final int segmentNumber) {
        return (long) segmentNumber << 32;
    }

    public static int segmentOffset(final long segmentTail) {
        return (int) segmentTail;
    }

    public static long position(final long segmentTail, final int segmentShift) {
        return position((int) (segmentTail >>> 32), segmentShift) + segmentOffset(segmentTail);
    }

    public static long position(final int segmentNumber, final int segmentShift) {
        return (long) segmentNumber << segmentShift;
    }

    public static Path segmentFile(final Path directory, final int segmentNumber) {
        return directory.resolve(String.format("%010d", segmentNumber) + SEGMENT_SUFFIX);
    }
}
