package unnamed;

import java.io.Serializable;

// A result that holds the exception it failed with.
public final class FailureResult implements Serializable {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
