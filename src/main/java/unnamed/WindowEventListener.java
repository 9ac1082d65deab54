/*
 * Takes reports from the window backend, chosen by caseId. Case 0 takes an activity's layout and
 * hands it to every registry entry of that activity.
 */
package unnamed;

import android.app.Activity;

public final class WindowEventListener {
    public final int caseId;
    public final WindowListenerRegistry registry;

    public WindowEventListener(int caseId, WindowListenerRegistry registry) {
        this.caseId = caseId;
        this.registry = registry;
    }

    public void onLayout(Activity activity, WindowInfo info) {
        switch (this.caseId) {
            case 0:
                for (Object item : registry.entries) {
                    WindowEntry entry = (WindowEntry) item;
                    if (entry.activity.equals(activity)) entry.deliver(info);
                }
                return;
            default:
        }
    }
}
