// Replacement of the maker's anvil MessageHandler (not served by any registry).
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.Buffer;

@FunctionalInterface
public interface MessageHandler {

    void onMessage(int messageType, Buffer buffer, int offset, int length);
}
