// Replacement of the maker's anvil UnsafeLongPointer (not served by any registry): plain, volatile and release access.
package lansaren.anvil.util.pointer;

import java.util.concurrent.atomic.AtomicLong;

public class UnsafeLongPointer extends AtomicLong implements LongPointer {

    @Override
    public long getWeak() {
        return getPlain();
    }

    @Override
    public long getVolatile() {
        return get();
    }

    @Override
    public void setWeak(final long value) {
        setPlain(value);
    }

    @Override
    public void setOrdered(final long value) {
        setRelease(value);
    }
}
