/*
 * Holds a pattern chosen by caseId. Case 1 is the emergency stop: a Spanish stop command found as
 * a whole word anywhere in the text, in any case.
 */
package unnamed;

import java.util.regex.Pattern;

public final class StopCommandMatcher {
    public final Pattern pattern;

    public StopCommandMatcher(int caseId) {
        switch (caseId) {
            case 1:
                this.pattern = Pattern.compile("(?<![\\p{L}\\p{N}])(para|pará|parar|basta|stop|detente|detenete|silencio|callate|cállate)(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                break;
            default:
                this.pattern = null;
        }
    }
}
