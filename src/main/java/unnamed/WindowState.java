package unnamed;

import java.util.Collections;
import java.util.List;

// A window's display features (folds, hinges); EMPTY has none.
public final class WindowState {
    public static final WindowState EMPTY = new WindowState(Collections.emptyList());
    public final List displayFeatures;

    public WindowState(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
