/*
 * Contract to subscribe and unsubscribe consumers of per-context window layout info.
 */
package unnamed;

import android.content.Context;

public interface WindowRegistry {
    void register(Context context, WindowSpec windowSpec, LayoutConsumer consumer);

    void unregister(LayoutConsumer consumer);
}
