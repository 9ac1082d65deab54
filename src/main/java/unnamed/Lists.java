package unnamed;

import java.util.Collection;

public final class Lists {
    // A collection's size; any other iterable gives 10.
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
