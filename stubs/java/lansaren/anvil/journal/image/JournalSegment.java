// Replacement of the maker's anvil JournalSegment (not served by any registry): one segment file mapped into memory,
// and its tail.
package lansaren.anvil.journal.image;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.pointer.LongPointer;
import lansaren.anvil.util.pointer.UnsafeLongPointer;

import java.nio.MappedByteBuffer;

public class JournalSegment {

    private final MappedByteBuffer memory;
    private final UnsafeBuffer buffer;
    private final UnsafeLongPointer tail = new UnsafeLongPointer();

    JournalSegment(final MappedByteBuffer memory, final long tail) {
        this.memory = memory;
        this.buffer = new UnsafeBuffer(memory);
        this.tail.setWeak(tail);
    }

    public LongPointer tailPointer() {
        return tail;
    }

    public AtomicBuffer buffer() {
        return buffer;
    }

    UnsafeBuffer unsafeBuffer() {
        return buffer;
    }

    /** Writes the segment out to its file. */
    void force() {
        memory.force();
    }
}
