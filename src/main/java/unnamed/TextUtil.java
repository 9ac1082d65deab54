package unnamed;

public final class TextUtil {
    public static CharSequence trim(String text) {
        return text.trim();
    }

    // True for null, empty or whitespace-only text.
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
