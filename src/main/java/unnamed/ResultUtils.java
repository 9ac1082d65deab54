/*
 * Returns a FailureResult's exception; any other value, null included, gives null.
 */
package unnamed;

import java.io.Serializable;

public abstract class ResultUtils implements Serializable {
    public static final Throwable exceptionOrNull(Object result) {
        if (result instanceof FailureResult) return ((FailureResult) result).exception;
        return null;
    }
}
