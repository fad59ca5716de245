/*
 * Converts values of one type to JSON bytes and back with Jackson as a Guava Converter. The
 * forward direction serializes a value, and the backward direction parses bytes into the class a
 * subclass passes to the constructor.
 */
package lansaren.cluster.coordinator.impl.zk.codec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Converter;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class BaseJsonToBytesCodec<T> extends Converter<T, byte[]> {
    /**
     * One mapper is shared by every instance and every value type, and nothing here configures it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final Class<T> valueType;

    protected BaseJsonToBytesCodec(Class<T> valueType) {
        this.valueType = valueType;
    }

    @Override
    protected byte[] doForward(T value) {
        try {
            return mapper.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            // Checked Jackson errors are rethrown unchecked, so callers of convert need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected T doBackward(byte[] bytes) {
        try {
            // Malformed JSON, or JSON that does not match valueType, reaches the caller as a
            // RuntimeException wrapping the IOException.
            return mapper.readValue(bytes, valueType);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
