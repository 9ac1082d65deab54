/*
 * Stand-in for the device's window-extension backend. This host has no foldable display, so every
 * tracked activity's layout is reported with no display features (WindowState.EMPTY).
 */
package unnamed;

import android.app.Activity;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WindowProvider implements WindowManagerBridge {
    public final Map<Activity, IBinder> activities = new LinkedHashMap<>();
    public WindowEventListener listener;

    public void addListener(WindowEventListener listener) {
        this.listener = listener;
    }

    // Tracks the activity under its window token and reports its layout.
    public void addToken(IBinder token, Activity activity) {
        activities.put(activity, token);
        if (listener != null) {
            listener.onLayout(activity, new WindowInfo(WindowState.EMPTY));
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
