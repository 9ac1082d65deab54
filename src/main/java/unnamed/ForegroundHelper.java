/*
 * Promotes a service to the foreground under notification id 7701 with the given foreground
 * service type.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

public final class ForegroundHelper {
    public static void startForeground(Service service, Notification notification, int type) {
        service.startForeground(7701, notification, type);
    }
}
