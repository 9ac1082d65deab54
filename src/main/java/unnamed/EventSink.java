/*
 * Receives every event that the activity sends. The app's UI side hands it in.
 */
package unnamed;

import java.util.Map;

public interface EventSink {
    void send(Map event);
}
