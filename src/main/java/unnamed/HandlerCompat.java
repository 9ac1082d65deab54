package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class HandlerCompat {
    // A handler whose messages are not held back by the looper's sync barriers.
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
