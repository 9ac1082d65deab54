/*
 * Attaches a secondary exception to a primary one as a suppressed exception.
 */
package unnamed;

public final class ThrowableUtils {
    public static void addSuppressed(Throwable error, Throwable suppressed) {
        error.addSuppressed(suppressed);
    }
}
