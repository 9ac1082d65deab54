/*
 * Builds the keep-alive service's notification channel and the builders that post on it.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {
    public static final String CHANNEL_ID = "ainhoa_keepalive";

    // Nothing has to be done before the channel is made.
    public static void prepare() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "Ainhoa en segundo plano", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("Mantiene a Ainhoa escuchando mientras usás otras apps");
    }

    public static void applyDefaults(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
