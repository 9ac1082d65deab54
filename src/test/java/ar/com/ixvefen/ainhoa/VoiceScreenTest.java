/*
 * The voice screen's jobs: listening, speaking, results, stop commands, features and audio.
 */
package ar.com.ixvefen.ainhoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.KeyValue;
import unnamed.UtteranceListener;

@RunWith(RobolectricTestRunner.class)
public class VoiceScreenTest {
    /**
     * Every event map the activity emits lands here through eventSink, shared by all helpers.
     * JUnit makes a new instance per test, so it starts empty each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map> events = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void grantMicrophone() {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
    }

    /**
     * Attaches the sink before onCreate so that events fired during creation are recorded. It only
     * runs create, so tests that need onStart or onResume drive the controller themselves.
     */
    private MainActivity create() {
        controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().eventSink = events::add;
        activity = controller.create().get();
        return activity;
    }

    /**
     * Always reads the current recognizer. After activity.createRecognizer() it refers to the new
     * session, so tests keep their own reference when they need the old one.
     */
    private ShadowSpeechRecognizer session() {
        return shadowOf(activity.recognizer);
    }

    /**
     * A single hypothesis under RESULTS_RECOGNITION, the shape the recognizer hands to
     * onPartialResults and onResults.
     */
    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    /**
     * Advances the paused main looper by ms and runs every task posted with a delay that falls
     * inside that window. idle(0) runs only work posted for now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Scans every event so the latest one with that name wins. Returns null when none was sent.
     */
    private Map last(String name) {
        Map found = null;
        for (Map event : events) {
            if (name.equals(event.get("event"))) found = event;
        }
        return found;
    }

    /**
     * With the microphone granted, creation starts a free-form, es-AR session with partial
     * results. When it is denied, the screen asks with request code 1001 and builds no recognizer
     * until a grant result of 0 (PERMISSION_GRANTED) comes back.
     */
    @Test
    public void createStartsListeningOrAsksForTheMicrophone() {
        create();
        assertTrue(activity.audioManager != null && activity.tts != null);
        android.content.Intent intent = session().getLastRecognizerIntent();
        assertEquals("es-AR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

        shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(1001, shadowOf(asking).getLastRequestedPermission().requestCode);
        assertNull(asking.recognizer);
        asking.onRequestPermissionsResult(1001, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
        assertTrue(asking.recognizer != null);
    }

    /**
     * A failed init emits nothing. On success es-AR is used when the engine reports it available,
     * and es-ES otherwise. Calling onInit again after registering es-AR switches the language, so
     * the choice is made on each init.
     */
    @Test
    public void speechEngineReadyFallsBackToSpainSpanish() {
        create();
        activity.onInit(-1);
        assertTrue(events.isEmpty());
        activity.onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("es", "ES"), shadowOf(activity.tts).getCurrentLanguage());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "AR"));
        activity.onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("es", "AR"), shadowOf(activity.tts).getCurrentLanguage());
        assertTrue(shadowOf(activity.tts).getUtteranceProgressListener() instanceof UtteranceListener);
        assertEquals(true, last("tts_ready").get("ready"));
        assertTrue(activity.ttsReady);
    }

    /**
     * The progress callbacks post to the main looper, hence idle(0). Speaking stops recognition.
     * Its end restarts it 280 ms later: at 279 ms sessionCounter is unchanged, and at 280 ms it
     * has grown by one.
     */
    @Test
    public void utteranceStopsListeningAndItsEndResumesIt() {
        create();
        activity.onInit(TextToSpeech.SUCCESS);
        UtteranceProgressListener progress = shadowOf(activity.tts).getUtteranceProgressListener();
        progress.onStart("u");
        idle(0);
        assertTrue(activity.speaking);
        assertEquals(true, last("tts_state").get("speaking"));
        assertEquals(false, last("stt_state").get("listening"));
        int sessions = activity.sessionCounter;
        progress.onDone("u");
        idle(0);
        assertEquals(false, last("tts_state").get("speaking"));
        idle(279);
        assertEquals(sessions, activity.sessionCounter);
        idle(1);
        assertEquals(sessions + 1, activity.sessionCounter);
    }

    /**
     * Recognizer callbacks become stt_state, stt_rms and stt_result events. Partials carry final
     * false, a biometrics map and speechEpoch 0. The restart delay depends on how the session
     * ended: 180 ms after a final result, 220 ms after error 7 (ERROR_NO_MATCH) and 450 ms after
     * error 5 (ERROR_CLIENT). Each delay is checked at one millisecond short and then on the mark.
     */
    @Test
    public void recognizerCallbacksBecomeSttEvents() {
        create();
        session().triggerOnReadyForSpeech(new Bundle());
        assertEquals(true, last("stt_state").get("listening"));
        session().triggerOnRmsChanged(6f);
        assertEquals(6f, last("stt_rms").get("rms"));
        session().triggerOnPartialResults(heard("hola ainhoa"));
        Map partial = last("stt_result");
        assertEquals("hola ainhoa", partial.get("text"));
        assertEquals(false, partial.get("final"));
        assertTrue(partial.get("biometrics") instanceof Map);
        assertEquals(0, partial.get("speechEpoch"));
        session().triggerOnResults(heard("hola ainhoa qué hora es"));
        assertEquals("hola ainhoa qué hora es", last("stt_result").get("text"));
        assertEquals(true, last("stt_result").get("final"));
        assertEquals(false, last("stt_state").get("listening"));
        int sessions = activity.sessionCounter;
        idle(180);
        assertEquals(sessions + 1, activity.sessionCounter);

        session().triggerOnError(7);
        assertEquals(7, last("stt_error").get("code"));
        idle(219);
        assertEquals(sessions + 1, activity.sessionCounter);
        idle(1);
        assertEquals(sessions + 2, activity.sessionCounter);
        session().triggerOnError(5);
        idle(449);
        assertEquals(sessions + 2, activity.sessionCounter);
        idle(1);
        assertEquals(sessions + 3, activity.sessionCounter);
    }

    @Test
    public void staleSessionCallbacksAreIgnored() {
        create();
        ShadowSpeechRecognizer old = session();
        activity.createRecognizer();
        events.clear();
        old.triggerOnReadyForSpeech(new Bundle());
        old.triggerOnResults(heard("hola"));
        old.triggerOnError(7);
        assertTrue(events.isEmpty());
    }

    @Test
    public void privateModeNeedsOnDeviceRecognition() {
        app.getSharedPreferences("ainhoa_private", 0).edit().putBoolean("active", true).commit();
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        create();
        assertEquals(true, last("stt_error").get("privateOfflineUnavailable"));
        assertNull(activity.recognizer);
        assertTrue((activity.getWindow().getAttributes().flags & 8192) != 0);

        controller.start().resume().pause();
        assertTrue(shadowOf(activity.tts).isStopped());
        assertEquals(false, last("tts_state").get("speaking"));
    }

    @Test
    public void stopCommandEndsSpeechAtOnce() {
        create();
        session().triggerOnReadyForSpeech(new Bundle());
        activity.speaking = true;
        session().triggerOnPartialResults(heard("Ainhoa, ¡PARÁ ya!"));
        assertEquals(true, last("stt_result").get("emergencyStop"));
        assertEquals("Parar de emergencia", last("stt_result").get("text"));
        assertFalse(activity.speaking);
        assertTrue(shadowOf(activity.tts).isStopped());
        events.clear();
        session().triggerOnPartialResults(heard("hola"));
        assertTrue(events.isEmpty());

        activity.createRecognizer();
        session().triggerOnReadyForSpeech(new Bundle());
        session().triggerOnResults(heard("callate"));
        assertEquals(true, last("stt_result").get("emergencyStop"));
        events.clear();
        session().triggerOnRmsChanged(5f);
        session().triggerOnResults(heard("paraguas rojo"));
        assertEquals("paraguas rojo", last("stt_result").get("text"));
    }

    @Test
    public void silenceAfterAnAcceptedPartialSendsTheFinalResult() throws InterruptedException {
        create();
        session().triggerOnReadyForSpeech(new Bundle());
        session().triggerOnRmsChanged(10f);
        session().triggerOnPartialResults(heard("poné música"));
        // The recognizer's samples are stamped with the wall clock, so real time has to pass.
        Thread.sleep(400);
        events.clear();
        session().triggerOnRmsChanged(1f);
        assertNull(last("stt_result"));
        idle(2500);
        assertEquals("poné música", last("stt_result").get("text"));
        assertEquals(true, last("stt_result").get("final"));
    }

    @Test
    public void partialsFromAnotherVoiceOrTooQuietAreRejected() {
        create();
        session().triggerOnReadyForSpeech(new Bundle());
        session().triggerOnRmsChanged(10f);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            activity.pitchSamples.add(new KeyValue(now, 120f));
            activity.zcrSamples.add(new KeyValue(now, 0.1f));
        }
        session().triggerOnPartialResults(heard("hola"));
        assertEquals(120.0, activity.lastSnapshot.get("pitchHz"));
        activity.pitchSamples.clear();
        for (int i = 0; i < 3; i++) activity.pitchSamples.add(new KeyValue(now, 180f));
        events.clear();
        session().triggerOnPartialResults(heard("hola que tal"));
        assertNull(last("stt_result"));
        assertTrue(activity.resultState.diverged);
        session().triggerOnResults(heard("otra cosa"));
        assertEquals("hola", last("stt_result").get("text"));

        activity.createRecognizer();
        session().triggerOnReadyForSpeech(new Bundle());
        session().triggerOnRmsChanged(3f);
        events.clear();
        session().triggerOnPartialResults(heard("susurro"));
        session().triggerOnResults(heard("susurro"));
        assertNull(last("stt_result"));
        assertEquals(false, last("stt_state").get("listening"));
    }

    @Test
    public void featuresAndEnergyFollowTheirRules() {
        create();
        long now = System.currentTimeMillis();
        // The entry stamped 5000 ms ago is pruned by computeEnergy, leaving the three current
        // entries (mean 4). The expected result for those entries and the argument 420 is 4.8.
        activity.energyHistory.addAll(Arrays.asList(new KeyValue(now - 5000, 100f),
                new KeyValue(now, 2f), new KeyValue(now, 4f), new KeyValue(now, 6f)));
        assertEquals(4.8f, MainActivity.computeEnergy(activity, 420L), 1e-4f);
        assertEquals(3, activity.energyHistory.size());

        activity.startTimeMillis = System.currentTimeMillis();
        // With empty histories the features fall back to fixed defaults. The double space still
        // counts as three words. Cadence is expected as three words over 0.35 s, though almost no
        // time has passed since startTimeMillis.
        Map defaults = activity.extractFeatures("uno dos  tres", false);
        assertEquals(4.5, defaults.get("meanRms"));
        assertEquals(7.0, defaults.get("maxRms"));
        assertEquals(3.0, defaults.get("p25Rms"));
        assertEquals(6.0, defaults.get("p75Rms"));
        assertEquals(152.8, (Double) defaults.get("pitchHz"), 0.05);
        assertEquals(0.0933, (Double) defaults.get("zcr"), 1e-4);
        assertEquals(3 / 0.35, (Double) defaults.get("cadenceWps"), 0.2);
        assertEquals(false, defaults.get("spectralEvidence"));

        // Worked example: 1.2 is left out, so the five samples are 10, 2, 8, 4, 6. Mean 30/5 = 6,
        // max 10, and sorted 2, 4, 6, 8, 10 gives p25 4 and p75 8. The squared deviations
        // 16+16+4+4+0 = 40, divided by 5, give a population deviation of sqrt(8). Pitch 150 is the
        // middle of 100, 150, 200.
        activity.rmsHistory.addAll(Arrays.asList(10f, 1.2f, 2f, 8f, 4f, 6f));
        activity.pitchHistory.addAll(Arrays.asList(100f, 200f, 150f));
        activity.zcrHistory.addAll(Arrays.asList(0.1f, 0.1f, 0.1f));
        Map measured = activity.extractFeatures("hola", false);
        assertEquals(5, measured.get("sampleCount"));
        assertEquals(6.0, (Double) measured.get("meanRms"), 1e-6);
        assertEquals(10.0, measured.get("maxRms"));
        assertEquals(4.0, measured.get("p25Rms"));
        assertEquals(8.0, measured.get("p75Rms"));
        assertEquals(Math.sqrt(8), (Double) measured.get("rmsStd"), 1e-6);
        assertEquals(150.0, (Double) measured.get("pitchHz"), 1e-4);
        assertEquals(true, measured.get("spectralEvidence"));
    }

    @Test
    public void stoppingListeningMutesAndTheStreamsComeBack() {
        create();
        android.media.AudioManager audio = activity.audioManager;
        session().triggerOnReadyForSpeech(new Bundle());
        activity.stopListening();
        assertFalse(activity.recognizerListening);
        assertEquals(false, last("stt_state").get("listening"));
        for (int stream : new int[]{5, 1, 2, 3}) assertTrue(audio.isStreamMute(stream));
        idle(340);
        assertFalse(audio.isStreamMute(3));
        assertTrue(audio.isStreamMute(5));
        idle(2660);
        assertFalse(activity.volumeMuted);
        for (int stream : new int[]{5, 1, 2}) assertFalse(audio.isStreamMute(stream));

        activity.speaking = true;
        activity.muteSystemAudio();
        assertFalse(audio.isStreamMute(3));
        SpeechRecognizer recognizer = activity.recognizer;
        controller.destroy();
        assertFalse(audio.isStreamMute(1));
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertTrue(shadowOf(activity.tts).isShutdown());
    }
}
