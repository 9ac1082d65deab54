package unnamed;

// A continuation, resumed with the value that it waited for.
public interface Resumable {
    void resume(Object value);
}
