// Replacement of the maker's anvil SPSCRingBuffer (not served by any registry), handing on to Agrona's
// OneToOneRingBuffer: one producer thread and one consumer thread.
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;

import org.agrona.concurrent.ringbuffer.OneToOneRingBuffer;
import org.agrona.concurrent.ringbuffer.RecordDescriptor;
import org.agrona.concurrent.ringbuffer.RingBufferDescriptor;

import java.nio.ByteBuffer;

public class SPSCRingBuffer implements RingBuffer {

    private final UnsafeBuffer buffer;
    private final OneToOneRingBuffer ringBuffer;

    public SPSCRingBuffer(final int capacity) {
        this.buffer = new UnsafeBuffer(ByteBuffer.allocateDirect(capacity + RingBufferDescriptor.TRAILER_LENGTH));
        this.ringBuffer = new OneToOneRingBuffer(buffer);
    }

    @Override
    public int claim(final int messageType, final int length) {
        final int bodyOffset = ringBuffer.tryClaim(messageType, length);
        return bodyOffset < 0 ? bodyOffset : bodyOffset - RecordDescriptor.HEADER_LENGTH;
    }

    @Override
    public MutableBuffer buffer() {
        return buffer;
    }

    @Override
    public void commit(final int recordOffset) {
        ringBuffer.commit(recordOffset + RecordDescriptor.HEADER_LENGTH);
    }

    @Override
    public int read(final MessageHandler handler, final int limit) {
        return ringBuffer.read((type, ignored, offset, length) -> handler.onMessage(type, buffer, offset, length), limit);
    }
}
