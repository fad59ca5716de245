package lansaren.cluster.resolver;

import javax.annotation.Nullable;

/**
 * Example of supported syntax:
 * <ul>
 * <li>{GROUPLDR:&lt;GROUP&gt;} -- get group leader given group name.</li>
 * <li>{REFDATA:&lt;Field&gt;:&lt;KEY&gt;} -- get reference data value given field and key.</li>
 * </ul>
 */
public interface ValueResolver {
    /**
     * Resolve simple <tt>{name}</tt> expression.
     */
    @Nullable
    String resolveValue (long timestamp, String name);

    /**
     * Resolve full expression.
     */
    @Nullable
    String resolveExpression (long timestamp, String name);
}
