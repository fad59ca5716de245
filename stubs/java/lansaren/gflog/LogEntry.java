// Replacement of the maker's gflog log entry (not served by any registry).
// A template entry prints once every %s is filled by with(..); an appended entry prints at appendLast(..).
// Entries of a level that is not printed (trace, debug) are built and dropped.
package lansaren.gflog;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.codec.AlphanumericCodec;

import java.time.LocalTime;

public final class LogEntry extends AppendableEntryBuilder {

    private final String level;
    private final String name;
    private final String template;
    private int templateIndex;
    private Throwable error;
    private boolean printed;

    LogEntry(final String level, final String name, final String template) {
        super(128);
        this.level = level;
        this.name = name;
        this.template = template;

        if (template != null) {
            fillTemplate();
        }
    }

    public LogEntry with(final Object value) {
        return printed ? this : fill(value);
    }

    public LogEntry with(final long value) {
        return printed ? this : fill(value);
    }

    public LogEntry withAlphanumeric(final long value) {
        return printed ? this : fill(AlphanumericCodec.decode(value));
    }

    @Override
    public LogEntry append(final String value) {
        super.append(value);
        return this;
    }

    @Override
    public LogEntry append(final Object value) {
        if (value instanceof Throwable) {
            error = (Throwable) value;
        }

        super.append(value);
        return this;
    }

    public LogEntry appendAlphanumeric(final long value) {
        return append(AlphanumericCodec.decode(value));
    }

    public void appendLast(final Object value) {
        append(value).print();
    }

    public void appendAlphanumericLast(final long value) {
        appendAlphanumeric(value).print();
    }

    private LogEntry fill(final Object value) {
        append(value);
        templateIndex += 2;
        fillTemplate();
        return this;
    }

    private void fillTemplate() {
        final int next = template.indexOf("%s", templateIndex);

        if (next < 0) {
            append(template.substring(templateIndex));
            print();
        } else {
            append(template.substring(templateIndex, next));
            templateIndex = next;
        }
    }

    private void print() {
        printed = true;

        if (level != null) {
            System.err.println(LocalTime.now() + " " + level + " [" + name + "] " + this);

            if (error != null) {
                error.printStackTrace();
            }
        }
    }
}
