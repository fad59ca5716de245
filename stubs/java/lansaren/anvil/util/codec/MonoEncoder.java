// Replacement of the maker's anvil MonoEncoder (not served by any registry): the base of the generated message encoders.
package lansaren.anvil.util.codec;

import lansaren.anvil.util.buffer.MutableBuffer;

import java.nio.ByteOrder;

public abstract class MonoEncoder<T> {

    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    private final int messageType;

    protected MonoEncoder(final int messageType) {
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }

    /** @return the length of the encoded message body. */
    public int size(final T object) {
        return size(object, 0);
    }

    /** @return the offset after the message body encoded at the offset. */
    public abstract int size(T object, int offset);

    public abstract int encode(T object, MutableBuffer buffer, int offset);

    public abstract int encode(T object, MutableBuffer buffer, int offset, int version);
}
