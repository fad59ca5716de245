// Replacement of the maker's anvil UnsafeIntPointer (not served by any registry): plain, volatile and release access.
package lansaren.anvil.util.pointer;

import java.util.concurrent.atomic.AtomicInteger;

public class UnsafeIntPointer extends AtomicInteger implements IntPointer {

    @Override
    public int getWeak() {
        return getPlain();
    }

    @Override
    public int getVolatile() {
        return get();
    }

    @Override
    public void setWeak(final int value) {
        setPlain(value);
    }

    @Override
    public void setOrdered(final int value) {
        setRelease(value);
    }
}
