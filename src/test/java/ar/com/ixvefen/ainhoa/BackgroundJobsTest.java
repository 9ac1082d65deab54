/*
 * The keep-alive service, the update download and the private code.
 */
package ar.com.ixvefen.ainhoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import unnamed.MethodResult;
import unnamed.OtaUpdateTask;

/**
 * Runs under Robolectric, so services, notifications, wake locks and started activities are
 * recorded by shadows that the tests read back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every event the activity sends, in the order it was sent, because screen() points the
     * activity's sink at this list.
     */
    private final List<Map> events = new ArrayList<>();

    private MainActivity screen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Replaces the activity's sink so that each sent map is appended to events instead of
        // going to the UI side.
        activity.eventSink = events::add;
        return activity;
    }

    @Test
    public void keepAliveServiceRunsInTheForegroundHoldingAWakeLock() {
        // Only creating the service is enough to set up the notification channel and take the wake
        // lock that the next checks expect.
        ServiceController<AinhoaKeepAliveService> controller = Robolectric.buildService(AinhoaKeepAliveService.class).create();
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("ainhoa_keepalive");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // A start command must return 1, the platform's START_STICKY value.
        assertEquals(1, controller.get().onStartCommand(new Intent(), 0, 1));
        AinhoaKeepAliveService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // 7701 is the id that ForegroundHelper passes to startForeground.
        assertEquals(7701, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("ainhoa_keepalive", notification.getChannelId());
        assertEquals("Ainhoa activa en segundo plano", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification has to open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(130, service.getForegroundServiceType());

        controller.destroy();
        // The same lock taken at creation must be released by destroy.
        assertFalse(lock.isHeld());
    }

    /**
     * Runs the download task on a worker thread and joins it, then idles the main looper, so
     * events posted to the UI thread are in the list before any assertion.
     */
    private void download(MainActivity activity, String url) throws InterruptedException {
        Thread worker = new Thread(new OtaUpdateTask(activity, url, 0));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back to
        // build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A body of 200,000 zero bytes, large enough to produce several progress reports from 1 to
        // 100 percent.
        byte[] apk = new byte[200_000];
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.createContext("/broken.apk", exchange -> {
            // A content length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            MainActivity activity = screen();
            download(activity, base + "/app.apk");
            // The first event must be a 1 percent progress report and the last must be 100 percent
            // with status installing.
            assertEquals(Arrays.asList(1, "downloading"), Arrays.asList(events.get(0).get("percent"), events.get(0).get("status")));
            Map done = events.get(events.size() - 1);
            assertEquals(Arrays.asList(100, "installing"), Arrays.asList(done.get("percent"), done.get("status")));
            File saved = new File(activity.getCacheDir(), "demoapp_ota_update.apk");
            assertEquals(apk.length, saved.length());
            Intent installer = shadowOf(activity).getNextStartedActivity();
            // The installer receives the cached file through a content URI from the file provider,
            // not as a plain file path.
            assertEquals("content://ar.com.ixvefen.ainhoa.fileprovider/cache/demoapp_ota_update.apk", installer.getDataString());
            assertEquals("application/vnd.android.package-archive", installer.getType());

            // Clears the first run's events so that the failed run is checked only against its own
            // events.
            events.clear();
            download(activity, base + "/broken.apk");
            Map failed = events.get(events.size() - 1);
            assertEquals("error", failed.get("status"));
            assertTrue(((String) failed.get("error")).contains("500"));

            // Case 1 is run directly on this thread with a file outside the cache and must end
            // with an error event.
            new OtaUpdateTask(activity, new File("/tmp/elsewhere.apk"), 1).run();
            assertEquals("error", events.get(events.size() - 1).get("status"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Records only the success value or the error code, which is all that the private-code checks
     * compare.
     */
    private static final class Reply implements MethodResult {
        Object value;
        String code;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
        }
    }

    /**
     * Sets the pending reply first, because onActivityResult answers the reply held in
     * pendingResult; -1 and 0 are the platform's RESULT_OK and RESULT_CANCELED.
     */
    private Reply unlock(MainActivity activity, int resultCode) {
        Reply reply = new Reply();
        activity.pendingResult = reply;
        activity.onActivityResult(9184, resultCode, null);
        return reply;
    }

    private void storeCode(byte[] stored) {
        // Stores the bytes as Base64 without line breaks, and commit writes synchronously so the
        // next unlock reads the new value.
        app.getSharedPreferences("ainhoa_private", 0).edit()
                .putString("code", Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
    }

    @Test
    public void privateCodeIsReadOnlyAfterAnUnlockWithTheOwnerKey() throws Exception {
        // Puts keystore.AndroidKeyStoreProvider in place of any provider already registered as
        // AndroidKeyStore before the owner key is requested.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity activity = screen();
        // With no code stored, a successful unlock answers an empty string.
        assertEquals("", unlock(activity, -1).value);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, MainActivity.getOrCreateOwnerKey());
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal("4321".getBytes(StandardCharsets.UTF_8));
        // The stored layout is the GCM IV followed by the ciphertext with its tag, which is the
        // form the activity is expected to read.
        byte[] stored = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, stored, 0, iv.length);
        System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
        storeCode(stored);
        assertEquals("4321", unlock(activity, -1).value);
        // A cancelled unlock gives the PRIVATE_LOCKED error even when a valid code is stored.
        assertEquals("PRIVATE_LOCKED", unlock(activity, 0).code);

        // Flipping one bit of the tag makes GCM authentication fail, and the failure must surface
        // as PRIVATE_KEY.
        stored[stored.length - 1] ^= 1;
        storeCode(stored);
        assertEquals("PRIVATE_KEY", unlock(activity, -1).code);
        // A record of only five bytes, which is shorter than the IV, must also give PRIVATE_KEY.
        storeCode(Arrays.copyOf(iv, 5));
        assertEquals("PRIVATE_KEY", unlock(activity, -1).code);
    }
}
