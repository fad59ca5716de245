// Replacement of the maker's anvil RingBuffer (not served by any registry).
// A record is an 8-byte header (length, type) and its body.
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.MutableBuffer;

public interface RingBuffer {

    /** @return the offset of the claimed record, its body 8 bytes after it, or a negative value when full. */
    int claim(int messageType, int length);

    MutableBuffer buffer();

    void commit(int recordOffset);

    /** Hands each message body to the handler. @return the number of messages read. */
    int read(MessageHandler handler, int limit);
}
