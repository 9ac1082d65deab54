/*
 * The text of the last accepted partial result and whether a rejected partial has diverged from
 * it. normalize makes two partial texts comparable.
 */
package unnamed;

import java.util.Locale;

public final class TranscriptTracker {
    public String acceptedText = "";
    public boolean diverged;

    // Lower case, punctuation dropped, runs of whitespace made one space, trimmed.
    public static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("\\p{P}", "").replaceAll("\\s+", " ").trim();
    }
}
