package unnamed;

import java.util.LinkedHashMap;

public final class MapUtils {
    // Keeps the pairs in the given order; a later pair replaces an earlier one with the same key.
    public static LinkedHashMap mapOf(KeyValue... pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
