// Replacement of the maker's anvil MonoDecoder (not served by any registry): the base of the generated message decoders.
package lansaren.anvil.util.codec;

import lansaren.anvil.util.buffer.Buffer;

public abstract class MonoDecoder<T> {

    protected final int messageType;
    protected final T object;

    protected MonoDecoder(final int messageType, final T object) {
        this.messageType = messageType;
        this.object = object;
    }

    /** Decodes the message body at the offset into the decoder's own object and returns it. */
    public T decode(final Buffer buffer, final int offset) {
        decode(object, buffer, offset);
        return object;
    }

    public abstract T newObject();

    public abstract int decode(T object, Buffer buffer, int offset);

    public abstract int decode(T object, Buffer buffer, int offset, int version);
}
