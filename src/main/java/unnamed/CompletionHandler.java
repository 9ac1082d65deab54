package unnamed;

// A handler told the cause once something completes.
public abstract class CompletionHandler {
    public abstract void invoke(Throwable cause);
}
