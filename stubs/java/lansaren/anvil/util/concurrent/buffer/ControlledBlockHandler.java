// Replacement of the maker's anvil ControlledBlockHandler (not served by any registry): takes a block of whole records.
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.Buffer;

@FunctionalInterface
public interface ControlledBlockHandler {

    ControlAction onBlock(long position, Buffer buffer, int offset, int length);
}
