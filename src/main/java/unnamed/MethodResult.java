/*
 * The reply to a caller that waits for an answer: one success or one error.
 */
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);
}
