// Replacement of the maker's gflog Log (not served by any registry): prints INFO, WARN and ERROR lines to standard error.
package lansaren.gflog;

public final class Log {

    private final String name;

    Log(final String name) {
        this.name = name;
    }

    public LogEntry trace(final String template) {
        return new LogEntry(null, name, template);
    }

    public LogEntry debug(final String template) {
        return new LogEntry(null, name, template);
    }

    public LogEntry info(final String template) {
        return new LogEntry("INFO", name, template);
    }

    public LogEntry warn(final String template) {
        return new LogEntry("WARN", name, template);
    }

    public LogEntry error(final String template) {
        return new LogEntry("ERROR", name, template);
    }

    public LogEntry debug() {
        return new LogEntry(null, name, null);
    }

    public LogEntry info() {
        return new LogEntry("INFO", name, null);
    }

    public LogEntry warn() {
        return new LogEntry("WARN", name, null);
    }

    public LogEntry error() {
        return new LogEntry("ERROR", name, null);
    }
}
