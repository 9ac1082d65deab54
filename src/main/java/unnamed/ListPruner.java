package unnamed;

import java.util.List;
import java.util.function.Predicate;

public final class ListPruner {
    // Removes, in place, every item that the predicate accepts.
    public static void prune(List list, Predicate predicate) {
        list.removeIf(predicate);
    }
}
