package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class xe {
    // A handler whose messages are not held back by the looper's sync barriers.
    public static Handler a(Looper looper) {
        return Handler.createAsync(looper);
    }
}
