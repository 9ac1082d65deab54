/*
 * Waits for an activity's decor view to be attached, when its window has a token, then tracks the
 * activity under that token and stops listening.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public final class AttachListener implements View.OnAttachStateChangeListener {
    public final WindowProvider provider;
    public final Activity activity;

    public AttachListener(WindowProvider provider, Activity activity) {
        this.provider = provider;
        this.activity = activity;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        provider.addToken(activity.getWindow().getAttributes().token, activity);
        view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
