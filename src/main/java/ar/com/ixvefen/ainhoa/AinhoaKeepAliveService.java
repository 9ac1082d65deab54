/*
 * Keeps the app process running in the background as a started foreground service so voice
 * listening can continue while other apps are in use. onCreate registers a notification channel on
 * API 26 and later, then takes a partial wake lock and stores it in wakeLock. onDestroy releases
 * that lock. Each onStartCommand builds an ongoing notification that reopens MainActivity and
 * promotes the service to the foreground.
 */
package ar.com.ixvefen.ainhoa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import unnamed.ForegroundHelper;
import unnamed.NotificationHelper;

public final class AinhoaKeepAliveService extends Service {
    /**
     * Stays null if acquiring the lock threw in onCreate, and onDestroy then skips the release.
     */
    public PowerManager.WakeLock wakeLock;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. onCreate always runs before the first
        // onStartCommand, so the channel is registered before any notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationHelper.prepare();
            NotificationChannel notificationChannel = NotificationHelper.createChannel();
            NotificationHelper.configureChannel(notificationChannel);
            NotificationHelper.applyDefaults(notificationChannel);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Partial wake lock keeps voice listening alive in the background.
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ainhoa::BackgroundVoiceLock");
            // The lock is not reference counted, so the single release in onDestroy frees it
            // completely.
            lock.setReferenceCounted(false);
            lock.acquire();
            this.wakeLock = lock;
        } catch (Exception e) {
        }
    }

    @Override
    public final void onDestroy() {
        try {
            PowerManager.WakeLock lock = this.wakeLock;
            // The lock is released only while it is still held. The field is re-read before the
            // release call.
            if (lock != null && lock.isHeld()) {
                PowerManager.WakeLock current = this.wakeLock;
                if (current != null) {
                    current.release();
                }
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification fires this PendingIntent and brings MainActivity forward.
        // Request code 0 makes repeated starts share one PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int sdk = Build.VERSION.SDK_INT;
        Notification.Builder builder;
        if (sdk >= Build.VERSION_CODES.O) {
            builder = NotificationHelper.builder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle("Ainhoa activa en segundo plano").setContentText("Escuchando cuando me digas \"Ainhoa\" aunque uses otra app").setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentIntent(pending).setOngoing(true);
        Notification notification = builder.build();

        try {
            if (sdk >= Build.VERSION_CODES.Q) {
                // From API 29 a service type goes through ForegroundHelper: 130 on API 30 and
                // later, 2 on API 29. Older devices use the untyped two-argument call.
                int serviceType = sdk >= Build.VERSION_CODES.R
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                ForegroundHelper.startForeground(this, notification, serviceType);
            } else {
                this.startForeground(7701, notification);
            }
        } catch (Exception e) {
            try {
                this.startForeground(7701, notification);
            } catch (Exception e1) {
            }
        }

        // Returns 1 on every start, whatever the intent, flags or startId.
        return START_STICKY;
    }
}
