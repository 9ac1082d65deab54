/*
 * Rejects a toIndex above size, so 4 of 4 passes and 5 of 4 throws.
 */
package unnamed;

public final class RangeChecks {
    public static void checkRange(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }
}
