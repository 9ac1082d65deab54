/*
 * Ages out the pitch (kind 0), zero-crossing (1) and loudness (2) samples, each over a 1500 ms
 * window.
 */
package unnamed;

public final class ExpiredSampleFilter extends ExpiredEntryFilter {
    public final int kind;

    public ExpiredSampleFilter(long now, int kind) {
        super(now, 1500L);
        this.kind = kind;
    }
}
