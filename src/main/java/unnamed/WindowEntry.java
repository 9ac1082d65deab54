/*
 * One consumer of an activity's layout, with the executor that it is called through and the last
 * info delivered to it.
 */
package unnamed;

import android.app.Activity;

import java.util.concurrent.Executor;

public final class WindowEntry {
    public final Activity activity;
    public final Executor executor;
    public final LayoutConsumer consumer;
    public WindowInfo info;

    public WindowEntry(Activity activity, WindowSpec executor, LayoutConsumer consumer) {
        this.activity = activity;
        this.executor = executor;
        this.consumer = consumer;
    }

    public void deliver(WindowInfo info) {
        this.info = info;
        this.executor.execute(() -> this.consumer.accept(info));
    }
}
