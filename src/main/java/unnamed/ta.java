package unnamed;

// A handler told the cause once something completes.
public abstract class ta {
    public abstract void c(Throwable cause);
}
