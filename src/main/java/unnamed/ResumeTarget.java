/*
 * A target that is completed with a Throwable cause through completeOnce.
 */
package unnamed;

public interface ResumeTarget {
    void completeOnce(Throwable cause);
}
