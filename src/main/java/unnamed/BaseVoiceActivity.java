/*
 * The voice screen's base. The UI toolkit that the app's screen was built on is not served here,
 * so the screen stands directly on the platform Activity.
 */
package unnamed;

import android.app.Activity;

public abstract class BaseVoiceActivity extends Activity {
}
