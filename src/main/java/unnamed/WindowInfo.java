package unnamed;

// The layout of an activity's window, as handed to its consumers.
public final class WindowInfo {
    public final WindowState state;

    public WindowInfo(WindowState state) {
        this.state = state;
    }
}
