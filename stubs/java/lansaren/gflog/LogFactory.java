// Replacement of the maker's gflog LogFactory (not served by any registry).
package lansaren.gflog;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(final Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
