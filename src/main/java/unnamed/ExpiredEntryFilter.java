/*
 * Accepts the KeyValue(timestamp, value) samples that are older than windowMs before now, so that
 * ListPruner.prune drops them.
 */
package unnamed;

import java.util.function.Predicate;

public class ExpiredEntryFilter implements Predicate {
    public final long now;
    public final long windowMs;

    public ExpiredEntryFilter(long now, long windowMs) {
        this.now = now;
        this.windowMs = windowMs;
    }

    @Override
    public final boolean test(Object sample) {
        return ((Number) ((KeyValue) sample).key).longValue() < this.now - this.windowMs;
    }
}
