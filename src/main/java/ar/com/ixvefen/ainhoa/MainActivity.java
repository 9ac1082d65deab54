/*
 * Runs the voice assistant screen. It starts AinhoaKeepAliveService on create and resume, drives
 * text-to-speech and a SpeechRecognizer, and reports state through sendEvent to the attached
 * EventSink. A private mode is read from the ainhoa_private preferences. In that mode the window
 * blocks screenshots, recognition must run on the device, and a code stored under an AES-GCM
 * keystore key is decrypted only after a device-credential unlock. Timestamped pitch,
 * zero-crossing and loudness samples feed extractFeatures and computeEnergy, and resetState
 * empties them and restarts the timing base. muteSystemAudio and onDestroy mute the system streams
 * and restore them.
 */
package ar.com.ixvefen.ainhoa;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.CollectionsKt;

import unnamed.ActivityCommand;
import unnamed.BaseVoiceActivity;
import unnamed.ErrorRetry;
import unnamed.EventSink;
import unnamed.ExpiredEntryFilter;
import unnamed.ExpiredSampleFilter;
import unnamed.KeyValue;
import unnamed.ListPruner;
import unnamed.Lists;
import unnamed.MapUtils;
import unnamed.MethodResult;
import unnamed.Objects;
import unnamed.RangeChecks;
import unnamed.ServiceStarter;
import unnamed.StopCommandMatcher;
import unnamed.SttRecognitionListener;
import unnamed.TextCharsets;
import unnamed.TextUtil;
import unnamed.TranscriptTracker;
import unnamed.UtteranceListener;
import unnamed.VolumeFadeTask;
import unnamed.VolumeRestoreTask;

/**
 * The TextToSpeech.OnInitListener interface routes the engine status to onInit. Every use of tts
 * re-reads the field and checks it for null, so a missing engine is tolerated.
 */
public final class MainActivity extends BaseVoiceActivity implements TextToSpeech.OnInitListener {
    public TextToSpeech tts;
    /**
     * Set to true only by a successful onInit.
     */
    public boolean ttsReady;
    /**
     * Cleared in onPause under private mode. While it is true, muteSystemAudio leaves stream 3
     * alone.
     */
    public boolean speaking;
    public AudioManager audioManager;
    /**
     * Set by muteSystemAudio. onDestroy restores volumes only while this flag is true, so it never
     * unmutes streams this activity did not mute.
     */
    public boolean volumeMuted;
    public final Handler mainHandler;
    public SpeechRecognizer recognizer;
    public EventSink eventSink;
    public final String voiceChannel = "ar.com.ixvefen.ainhoa/voice";
    public final String eventChannel = "ar.com.ixvefen.ainhoa/voice_events";
    public final String securityAlias = "ainhoa_voice_security";
    /**
     * The caller waiting for the private code. It is answered once in onActivityResult and cleared
     * before the reply.
     */
    public MethodResult pendingResult;
    public final int permissionRequestCode = 1001;
    /**
     * Incremented on every createRecognizer call, and the new value is given to that call's
     * recognition listener.
     */
    public int sessionCounter;
    /**
     * Added to every stt_ event by sendEvent and captured by each new recognition listener.
     */
    public int speechEpoch;
    public boolean enabled = true;
    public boolean listening;
    public boolean recognizerListening;
    public boolean finished;
    /**
     * An elapsedRealtime value 60 seconds after the last successful credential unlock.
     */
    public long unlockDeadline;
    public String languageTag = "es-AR";
    public final float speechRate = 1.05f;
    public final StopCommandMatcher stopCommandMatcher;
    public long sessionStart;
    public String transcript = "";
    /**
     * Cleared by resetState along with the other per-session fields.
     */
    public Map lastSnapshot;
    public Map lastResult;
    /**
     * The non-snapshot source of loudness values for extractFeatures. The pitch and zero-crossing
     * histories below play the same role.
     */
    public final ArrayList rmsHistory;
    public final ArrayList energyHistory;
    public final ArrayList zcrHistory;
    public final ArrayList pitchHistory;
    public float peakLevel;
    public long startTimeMillis;
    public boolean paused;
    /**
     * Holds the accepted partial text and the diverged flag, both reset by resetState.
     */
    public final TranscriptTracker resultState;
    public long lastSpeechTime;
    public final ActivityCommand timeoutRunnable;
    public boolean recognizing;
    /**
     * The timestamped KeyValue samples used in snapshot mode. extractFeatures prunes them before
     * reading them.
     */
    public final ArrayList pitchSamples;
    public final ArrayList zcrSamples;
    public final ArrayList rmsSamples;
    public final VolumeRestoreTask volumeRestoreTask;

    public MainActivity() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        TranscriptTracker tracker = new TranscriptTracker();
        tracker.acceptedText = "";
        this.resultState = tracker;
        this.pitchSamples = new ArrayList();
        this.zcrSamples = new ArrayList();
        this.rmsSamples = new ArrayList();
        Pattern.compile("(^|\\s)(ainhoa|ainoha|ahinoa|ainoa|aynoa|ay noa|ahí noa|ahi noa|a inoa|la inoa|inoa|hinoa|henoa|ainho|aino|noa)(\\s|$|[.,!?;:])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        this.stopCommandMatcher = new StopCommandMatcher(1);
        this.rmsHistory = new ArrayList();
        this.energyHistory = new ArrayList();
        this.zcrHistory = new ArrayList();
        this.pitchHistory = new ArrayList();
        this.transcript = "";
        this.timeoutRunnable = new ActivityCommand(this, 3);
        this.volumeRestoreTask = new VolumeRestoreTask(this);
    }

    /**
     * Reads the preference on every call, so a change takes effect at the next check. A missing
     * preference counts as not private.
     */
    public final boolean isActive() {
        return this.getSharedPreferences("ainhoa_private", Context.MODE_PRIVATE).getBoolean("active", false);
    }

    public final void setListeningHeld(boolean held) {
        // The change is posted to the UI thread, so callers on recognizer or TTS threads can use
        // this method.
        this.runOnUiThread(new ErrorRetry(this, held, 0));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starting a service that is already running only delivers another onStartCommand, so
        // starting it on every create and resume does no harm.
        this.startKeepAlive();
        // Checked only in onCreate, so turning private mode on later protects the window only
        // after the activity is recreated.
        if (this.isActive()) {
            // Private mode: block screenshots of the window.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        this.audioManager = (AudioManager) this.getSystemService("audio");
        this.tts = new TextToSpeech(this, this);
        // Listening starts at once when the microphone may be used; otherwise it starts once
        // onRequestPermissionsResult reports the permission granted.
        if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            this.setListeningHeld(false);
        } else {
            this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, this.permissionRequestCode);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setListeningHeld(false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Cleared before startKeepAlive so that other code sees the activity as visible again.
        this.paused = false;
        this.startKeepAlive();
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.paused = true;
        // Speech is cut on pause only in private mode. Otherwise TTS keeps talking while the app
        // is in the background.
        if (this.isActive()) {
            TextToSpeech speech = this.tts;
            if (speech != null) {
                speech.stop();
            }

            this.speaking = false;
            // Listeners get both the UI-thread command and a tts_state event with speaking set to
            // false.
            this.stopListening();
            Map state = Collections.singletonMap("speaking", Boolean.FALSE);
            this.sendEvent("tts_state", state);
        }
    }

    // Handles the result of the device credential unlock for the private code.
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9184 is handled here, and every other code goes to the superclass.
        if (requestCode == 9184) {
            MethodResult result = this.pendingResult;
            // The pending result is taken and cleared first, so a late or repeated result cannot
            // answer the same caller twice.
            this.pendingResult = null;
            if (resultCode == RESULT_OK) {
                // A result of -1 counts as a successful unlock and opens a 60 000 ms window.
                // elapsedRealtime is unaffected by changes to the wall clock.
                this.unlockDeadline = SystemClock.elapsedRealtime() + 60000L;
                if (result != null) {
                    try {
                        result.success(this.readPrivateCode());
                        return;
                    } catch (Exception e) {
                        // Any keystore or decryption failure, including a failed GCM tag check, is
                        // reported as PRIVATE_KEY.
                        result.error("PRIVATE_KEY", "Reingres\u00e1 el c\u00f3digo privado.", null);
                        return;
                    }
                }
            } else if (result != null) {
                // Any result other than -1 is reported as a cancelled unlock, and this happens
                // only when a caller is waiting.
                result.error("PRIVATE_LOCKED", "Desbloqueo cancelado.", null);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy() {
        try {
            // The pending restore task is removed first so it cannot run against an activity that
            // is being torn down.
            this.mainHandler.removeCallbacks(this.volumeRestoreTask);

            try {
                AudioManager manager = this.audioManager;
                if (manager != null && this.volumeMuted) {
                    this.volumeMuted = false;
                    // Restores the three streams muted in muteSystemAudio, plus stream 3, which
                    // that method mutes only when nothing is speaking.
                    int[] streams = new int[]{AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM,
                            AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC};
                    for (int index = 0; index < 4; index++) {
                        int stream = streams[index];

                        try {
                            // Each stream is adjusted on its own, so a failure on one stream does
                            // not skip the rest.
                            manager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }

            SpeechRecognizer currentRecognizer = this.recognizer;
            if (currentRecognizer != null) {
                currentRecognizer.destroy();
            }

            TextToSpeech speech = this.tts;
            if (speech != null) {
                // Speech is stopped before the engine is shut down. Both calls re-read the field.
                speech.stop();
            }

            TextToSpeech speechToShutdown = this.tts;
            if (speechToShutdown != null) {
                speechToShutdown.shutdown();
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public final void onInit(int status) {
        // Only status 0 is treated as success. Any other status leaves ttsReady false and sends no
        // event.
        if (status == TextToSpeech.SUCCESS) {
            Locale spanishArgentina = new Locale("es", "AR");
            Locale spanishFallback = new Locale("es", "ES");
            TextToSpeech speech = this.tts;
            Integer languageResult = speech != null ? speech.setLanguage(spanishArgentina) : null;
            // A result of -1 or -2 means es-AR could not be set, so es-ES is tried instead and its
            // result is not checked.
            if (languageResult != null && languageResult.intValue() == TextToSpeech.LANG_MISSING_DATA
                    || languageResult != null && languageResult.intValue() == TextToSpeech.LANG_NOT_SUPPORTED) {
                TextToSpeech fallback = this.tts;
                if (fallback != null) {
                    fallback.setLanguage(spanishFallback);
                }
            }

            TextToSpeech rateTarget = this.tts;
            if (rateTarget != null) {
                rateTarget.setSpeechRate(this.speechRate);
            }

            TextToSpeech listenerTarget = this.tts;
            if (listenerTarget != null) {
                listenerTarget.setOnUtteranceProgressListener(new UtteranceListener(this));
            }

            this.ttsReady = true;
            Map ready = Collections.singletonMap("ready", Boolean.TRUE);
            // Sent once per successful initialization, after the rate and progress listener are in
            // place.
            this.sendEvent("tts_ready", ready);
        }
    }

    public final void startKeepAlive() {
        try {
            Intent intent = new Intent(this, AinhoaKeepAliveService.class);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O) {
                if (sdk >= Build.VERSION_CODES.O) {
                    ServiceStarter.start(this, intent);
                } else {
                    this.startService(intent);
                }
            } else {
                this.startService(intent);
            }
        } catch (Exception e) {
        }
    }

    public final void sendEvent(String name, Map payload) {
        // The payload is copied because callers pass immutable singletonMaps, and this also keeps
        // the caller's map unchanged.
        HashMap map = new HashMap(payload);
        map.put("event", name);
        if (name.startsWith("stt_")) {
            // Only events whose names start with stt_ carry the epoch, so listeners can drop
            // results from an older recognition epoch.
            map.put("speechEpoch", this.speechEpoch);
        }

        EventSink sink = this.eventSink;
        // With no sink attached, the event is dropped without any error.
        if (sink != null) {
            sink.send(map);
        }
    }

    public final void stopListening() {
        this.runOnUiThread(new ActivityCommand(this, 2));
    }

    public final void resetState() {
        // The pending timeout is cancelled before state is cleared, so it cannot fire against the
        // fresh session.
        this.mainHandler.removeCallbacks(this.timeoutRunnable);
        TranscriptTracker tracker = this.resultState;
        tracker.acceptedText = "";
        tracker.diverged = false;
        this.lastSnapshot = null;
        this.pitchSamples.clear();
        this.zcrSamples.clear();
        this.rmsSamples.clear();
        this.rmsHistory.clear();
        this.energyHistory.clear();
        this.zcrHistory.clear();
        this.pitchHistory.clear();
        // The new base for the duration used by extractFeatures when it computes cadence.
        this.startTimeMillis = System.currentTimeMillis();
        this.peakLevel = 0.0F;
        this.transcript = "";
        this.lastResult = null;
        this.sessionStart = 0L;
        this.finished = false;
    }

    // Weighted mix of peak and mean energy over the recent window.
    public static final float computeEnergy(MainActivity activity, long durationMs) {
        // Prunes energyHistory in place with an ExpiredEntryFilter built from the current time and
        // durationMs, then averages whatever remains.
        long now = System.currentTimeMillis();
        ArrayList history = activity.energyHistory;
        ListPruner.prune(history, new ExpiredEntryFilter(now, durationMs));
        if (history.isEmpty()) {
            return 0.0F;
        }
        float sum = 0.0F;
        float max = 0.0F;
        Iterator iterator = history.iterator();

        while (iterator.hasNext()) {
            KeyValue entry = (KeyValue) iterator.next();
            Number value = (Number) entry.value;
            sum += value.floatValue();
            if (value.floatValue() > max) {
                max = value.floatValue();
            }
        }

        // For example, values 2, 4 and 6 give 0.4×6 + 0.6×4 = 4.8. Because max starts at 0, it
        // stays 0 when every value is negative.
        return max * 0.4F + sum / history.size() * 0.6F;
    }

    // Loads the owner key from the Android keystore, creating it on first use.
    public static SecretKey getOrCreateOwnerKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        SecretKey existing = null;
        // The AndroidKeyStore must be loaded before any query, even though it takes no input
        // stream.
        keyStore.load(null);
        Key stored = keyStore.getKey("ainhoa_private_owner", null);
        if (stored instanceof SecretKey) {
            existing = (SecretKey) stored;
        }
        // An existing key is reused, so data encrypted under it stays readable. A new key is
        // generated only when none exists under the alias.
        if (existing != null) {
            return existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches the AES/GCM/NoPadding transformation that readPrivateCode
        // uses.
        generator.init(new KeyGenParameterSpec.Builder("ainhoa_private_owner",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
        return generator.generateKey();
    }

    // Decrypts the stored private code: 12-byte IV followed by the GCM ciphertext.
    public final String readPrivateCode() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String encoded = getSharedPreferences("ainhoa_private", Context.MODE_PRIVATE).getString("code", null);
        // With no stored code, empty text is returned without touching the keystore.
        if (encoded == null) {
            return "";
        }
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = getOrCreateOwnerKey();
        RangeChecks.checkRange(12, data.length);
        // Bytes 0 to 11 are the IV. Everything after them is ciphertext followed by its 128-bit
        // authentication tag.
        byte[] iv = Arrays.copyOfRange(data, 0, 12);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        int length = data.length;
        RangeChecks.checkRange(length, data.length);
        byte[] encrypted = Arrays.copyOfRange(data, 12, length);
        // doFinal checks the GCM tag, so data that was changed or encrypted under another key
        // throws instead of returning text.
        byte[] plain = cipher.doFinal(encrypted);
        return new String(plain, TextCharsets.DEFAULT_CHARSET);
    }

    // Builds voice features (loudness, pitch, zero crossings, cadence) for the given transcript.
    public final Map extractFeatures(String text, boolean snapshot) {
        long now = System.currentTimeMillis();
        // Each timestamped sample list is pruned in place against the current time before any
        // read.
        ListPruner.prune(this.pitchSamples, new ExpiredSampleFilter(now, 0));
        ListPruner.prune(this.zcrSamples, new ExpiredSampleFilter(now, 1));
        ListPruner.prune(this.rmsSamples, new ExpiredSampleFilter(now, 2));

        ArrayList pitches;
        // When snapshot is true, values are copied out of the pruned sample lists. When it is
        // false, the history lists are read directly, without pruning.
        if (snapshot) {
            pitches = new ArrayList(Lists.sizeOrDefault(this.pitchSamples));
            int size = this.pitchSamples.size();
            for (int index = 0; index < size; index++) {
                Object sample = this.pitchSamples.get(index);
                pitches.add(Float.valueOf(((Number) ((KeyValue) sample).value).floatValue()));
            }
        } else {
            pitches = this.pitchHistory;
        }

        ArrayList zcrs;
        if (snapshot) {
            zcrs = new ArrayList(Lists.sizeOrDefault(this.zcrSamples));
            int size = this.zcrSamples.size();
            for (int index = 0; index < size; index++) {
                Object sample = this.zcrSamples.get(index);
                zcrs.add(Float.valueOf(((Number) ((KeyValue) sample).value).floatValue()));
            }
        } else {
            zcrs = this.zcrHistory;
        }

        // Duration is floored at 0.35 s, so a session that has just been reset cannot inflate
        // cadence. For example, 0.1 s elapsed is treated as 0.35 s.
        float durationSec = Math.max(0.35F, (System.currentTimeMillis() - this.startTimeMillis) / 1000.0F);

        ArrayList rmsValues;
        if (snapshot) {
            rmsValues = new ArrayList(Lists.sizeOrDefault(this.rmsSamples));
            int size = this.rmsSamples.size();
            for (int index = 0; index < size; index++) {
                Object sample = this.rmsSamples.get(index);
                rmsValues.add(Float.valueOf(((Number) ((KeyValue) sample).value).floatValue()));
            }
        } else {
            rmsValues = this.rmsHistory;
        }

        ArrayList valid = new ArrayList();
        int rmsCount = rmsValues.size();
        for (int index = 0; index < rmsCount; index++) {
            Object value = rmsValues.get(index);
            // Only loudness values above 1.2 count. Every statistic below is computed over this
            // filtered list.
            if (((Number) value).floatValue() > 1.2F) {
                valid.add(value);
            }
        }

        double meanRms;
        if (!valid.isEmpty()) {
            meanRms = CollectionsKt.averageOfFloat(valid);
        } else {
            // Without valid samples these defaults apply: mean 4.5, max 7, p25 3, p75 6 and
            // standard deviation 1.5.
            meanRms = 4.5;
        }

        double maxRms = 7.0;
        if (!valid.isEmpty()) {
            Iterator iterator = valid.iterator();
            Float peak;
            if (!iterator.hasNext()) {
                peak = null;
            } else {
                float largest = ((Number) iterator.next()).floatValue();
                while (iterator.hasNext()) {
                    largest = Math.max(largest, ((Number) iterator.next()).floatValue());
                }
                peak = largest;
            }
            if (peak != null) {
                maxRms = peak.floatValue();
            }
        }

        List sorted;
        if (valid.size() <= 1) {
            sorted = CollectionsKt.toList(valid);
        } else {
            // Sorting a copied array leaves the valid list in its original order.
            Object[] array = valid.toArray(new Comparable[0]);
            Comparable[] comparables = (Comparable[]) array;
            if (comparables.length > 1) {
                Arrays.sort(comparables);
            }
            sorted = Arrays.asList(array);
        }

        // Percentile indexes round down. With 5 values, p25 uses index 1 and p75 uses index 3, and
        // with a single value both use index 0.
        double p25Rms = !sorted.isEmpty() ? ((Number) sorted.get((int) (sorted.size() * 0.25))).floatValue() : 3.0;
        double p75Rms = !sorted.isEmpty() ? ((Number) sorted.get((int) (sorted.size() * 0.75))).floatValue() : 6.0;

        double rmsStd;
        if (valid.size() > 1) {
            int validCount = valid.size();
            double sumSq = 0.0;
            for (int index = 0; index < validCount; index++) {
                Object value = valid.get(index);
                double diff = ((Number) value).floatValue() - meanRms;
                sumSq = diff * diff + sumSq;
            }
            // This is the population standard deviation, dividing by n and not by n−1.
            rmsStd = Math.sqrt(sumSq / valid.size());
        } else {
            rmsStd = 1.5;
        }

        // With the default values, crestRatio is 7/4.5 ≈ 1.556 and modulationIndex is 1.5/4.5 ≈
        // 0.333.
        double crestRatio = meanRms > 0.5 ? maxRms / meanRms : 1.5;
        double modulationIndex = meanRms > 0.5 ? rmsStd / meanRms : 0.3;
        // Without pitch samples, pitch is estimated from loudness shape. With the defaults this
        // gives 125 + 14×1.556 + 18×0.333 ≈ 152.8 Hz, and zcr below becomes 0.085 + 0.025×0.333 ≈
        // 0.093.
        double pitch = !pitches.isEmpty() ? CollectionsKt.averageOfFloat(pitches) : 18.0 * modulationIndex + (14.0 * crestRatio + 125.0);
        double zcrValue = !zcrs.isEmpty() ? CollectionsKt.averageOfFloat(zcrs) : 0.025 * modulationIndex + 0.085;

        String normalized = TextUtil.trim(text).toString();
        // Splits the text on runs of whitespace. Text with no whitespace becomes one word, and
        // leading whitespace adds an empty first word that is also counted.
        Matcher matcher = Pattern.compile("\\s+").matcher(normalized);
        List words;
        if (!matcher.find()) {
            words = Objects.listOf(normalized);
        } else {
            ArrayList parts = new ArrayList(10);
            int start = 0;
            do {
                parts.add(normalized.subSequence(start, matcher.start()).toString());
                start = matcher.end();
            } while (matcher.find());
            parts.add(normalized.subSequence(start, normalized.length()).toString());
            words = parts;
        }
        // The count is at least 1, so empty text still yields a positive cadence.
        int wordCount = Math.max(1, words.size());

        // For example, 6 words over 2 s give 3 words per second.
        double cadenceWordsPerSecond = (double) wordCount / durationSec;
        // Spectral evidence requires at least three pitch values and three zero-crossing values
        // from the chosen sources.
        boolean spectralEvidence = pitches.size() >= 3 && zcrs.size() >= 3;
        KeyValue[] features = new KeyValue[]{
                new KeyValue("meanRms", meanRms),
                new KeyValue("maxRms", maxRms),
                new KeyValue("p25Rms", p25Rms),
                new KeyValue("p75Rms", p75Rms),
                new KeyValue("rmsStd", rmsStd),
                new KeyValue("crestRatio", crestRatio),
                new KeyValue("modulationIndex", modulationIndex),
                new KeyValue("pitchHz", pitch),
                new KeyValue("zcr", zcrValue),
                new KeyValue("cadenceWps", cadenceWordsPerSecond),
                new KeyValue("sampleCount", valid.size()),
                new KeyValue("pitchSampleCount", pitches.size()),
                new KeyValue("spectralEvidence", spectralEvidence)};
        return MapUtils.mapOf(features);
    }

    public final void createRecognizer() {
        // Each recognizer's listener captures the counter value and epoch from the moment it was
        // created, which lets the listener tell its callbacks apart from those of older
        // recognizers.
        int session = ++this.sessionCounter;
        int publishedEpoch = this.speechEpoch;

        try {
            // The previous recognizer is destroyed before a new one is made, and failures while
            // destroying it are ignored.
            SpeechRecognizer previous = this.recognizer;
            if (previous != null) {
                previous.destroy();
            }
        } catch (Exception e) {
        }

        // Private mode only allows on-device recognition.
        if (this.isActive() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this))) {
            // In private mode without on-device support, stt_error is sent with
            // privateOfflineUnavailable and no new recognizer is created.
            Map container = Collections.singletonMap("privateOfflineUnavailable", Boolean.TRUE);
            this.sendEvent("stt_error", container);
            return;
        }

        SpeechRecognizer created;
        // In private mode on API 31 and later, the on-device recognizer is required. Otherwise the
        // default recognizer is used.
        if (this.isActive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            created = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
        } else {
            created = SpeechRecognizer.createSpeechRecognizer(this);
        }

        this.recognizer = created;
        // A listener is attached only when an instance was returned.
        if (created != null) {
            created.setRecognitionListener(new SttRecognitionListener(session, this, publishedEpoch));
        }
    }

    public final void muteSystemAudio() {
        try {
            AudioManager manager = this.audioManager;
            if (manager != null) {
                // The flag is set before any adjustment, so onDestroy attempts a restore even if
                // some of the mute calls fail.
                this.volumeMuted = true;
                int[] streams = new int[]{AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING};
                for (int index = 0; index < 3; index++) {
                    int stream = streams[index];

                    try {
                        // Each stream is muted separately with -100, and onDestroy undoes it with
                        // 100.
                        manager.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0);
                    } catch (Exception e) {
                    }
                }

                // Stream 3 is muted only when neither the speaking flag nor the engine shows
                // active speech, so the assistant's own voice is not cut off.
                if (!this.speaking) {
                    TextToSpeech speech = this.tts;
                    if (speech == null || !speech.isSpeaking()) {
                        manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                        // A VolumeFadeTask for the same manager is posted on mainHandler to run
                        // 340 ms later.
                        this.mainHandler.postDelayed(new VolumeFadeTask(1, manager), 340L);
                    }
                }
                // The streams come back once the recognizer has been quiet for 3000 ms.
                this.mainHandler.removeCallbacks(this.volumeRestoreTask);
                this.mainHandler.postDelayed(this.volumeRestoreTask, 3000L);
            }
        } catch (Exception e) {
        }
    }

}
