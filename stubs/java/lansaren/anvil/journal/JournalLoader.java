// Replacement of the maker's anvil JournalLoader (not served by any registry): replays the segment files of a journal
// directory in order, one file a read, up to the first record that is not complete.
package lansaren.anvil.journal;

import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;

import org.agrona.BitUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

public class JournalLoader implements AutoCloseable {

    private final Iterator<Path> files;
    private boolean finished;

    /** No snapshots are written by this replacement: the selector has nothing to choose, all segments are replayed. */
    public JournalLoader(final Path directory, final JournalSnapshotSelector selector) {
        try (Stream<Path> list = Files.list(directory)) {
            this.files = list.filter(file -> file.toString().endsWith(Journal.SEGMENT_SUFFIX)).sorted().toList().iterator();
        } catch (final IOException e) {
            throw new JournalException("Can't list journal directory " + directory + ": " + e);
        }
    }

    /** @return the number of messages replayed, -1 once the journal is replayed. */
    public int read(final MessageHandler handler) {
        if (finished || !files.hasNext()) {
            return -1;
        }

        final Path file = files.next();
        final byte[] bytes;

        try {
            bytes = Files.readAllBytes(file);
        } catch (final IOException e) {
            throw new JournalException("Can't read journal segment " + file + ": " + e);
        }

        final UnsafeBuffer buffer = new UnsafeBuffer(bytes);
        int offset = 0;
        int messages = 0;

        while (offset < bytes.length) {
            final int length = buffer.getInt(offset);

            if (length <= 0) {
                break;
            }

            final int type = buffer.getInt(offset + 4);

            if (type != Journal.PADDING_TYPE) {
                handler.onMessage(type, buffer, offset + Journal.HEADER_LENGTH, length - Journal.HEADER_LENGTH);
                messages++;
            }

            offset += BitUtil.align(length, Journal.ALIGNMENT);
        }

        finished = offset < bytes.length;
        return messages;
    }

    @Override
    public void close() {
    }
}
