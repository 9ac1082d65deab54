package unnamed;

// The backend that reports window layouts to WindowListenerRegistry.
public interface WindowManagerBridge {
}
