// Replacement of the maker's anvil AppendableEntryBuilder (not served by any registry): collects appended text.
package lansaren.anvil.util;

import lansaren.gflog.AppendableEntry;

public class AppendableEntryBuilder implements AppendableEntry {

    private final StringBuilder builder;

    public AppendableEntryBuilder(final int initialCapacity) {
        this.builder = new StringBuilder(initialCapacity);
    }

    @Override
    public AppendableEntry append(final String value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final char value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final boolean value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final int value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final long value) {
        builder.append(value);
        return this;
    }

    @Override
    public AppendableEntry append(final Object value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
