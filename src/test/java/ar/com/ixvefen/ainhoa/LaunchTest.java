/*
 * The start: launches the app as the launcher does, with Robolectric as the host, and prints what
 * came up. Run it with: mvn -q test -Dtest=LaunchTest
 */
package ar.com.ixvefen.ainhoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheVoiceScreenAndTheKeepAliveService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity exists, so creation builds the recognizer at once. Without
        // the grant the screen asks for the permission instead, and the recognizer intent checked
        // at the end would not exist.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent's component comes from the manifest. asSubclass throws
        // ClassCastException if the launcher entry points at a class that is not a MainActivity.
        Class<? extends MainActivity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(screen, launch);
        // Collects every map the screen hands to its sink, in order. Each map names its kind under
        // the key "event".
        List<Map> events = new ArrayList<>();
        // The UI side attaches its sink before the screen comes up.
        controller.get().eventSink = events::add;
        // Unlike VoiceScreenTest, this runs the whole create, start and resume sequence that a
        // real launch goes through.
        MainActivity activity = controller.create().start().resume().get();
        // A device's speech engine reports back once it is bound; Robolectric's does not.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1. The notification
        // read next is the one the service passed to startForeground.
        AinhoaKeepAliveService service = Robolectric.buildService(AinhoaKeepAliveService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
        boolean keepsScreenOn = (activity.getWindow().getAttributes().flags & 128) != 0;
        String title = notification.extras.getString(Notification.EXTRA_TITLE);

        System.out.println("package: " + activity.getPackageName());
        System.out.println("screen kept on: " + keepsScreenOn);
        System.out.println("service notification: " + title);
        for (Map event : events) {
            System.out.println("event: " + event);
        }
        assertEquals("ar.com.ixvefen.ainhoa", activity.getPackageName());
        assertTrue(keepsScreenOn);
        assertEquals("Ainhoa activa en segundo plano", title);
        // The engine's onInit above must be the most recent event the screen sent, so nothing may
        // be emitted after it during start-up.
        assertEquals("tts_ready", events.get(events.size() - 1).get("event"));
        assertEquals("es-AR", shadowOf(activity.recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    }
}
