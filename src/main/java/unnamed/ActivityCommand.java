/*
 * Runs one of several deferred actions on the activity, chosen by caseId, so each can be posted to
 * the activity's mainHandler as a Runnable. The actions update the speaking and listening flags,
 * emit state events through sendEvent, and resume listening once the activity is idle.
 * Several cases post a new command after a delay, which chains speech-finished handling to a later
 * idle check.
 */
package unnamed;

import android.media.AudioManager;
import android.speech.SpeechRecognizer;

import ar.com.ixvefen.ainhoa.MainActivity;

import java.util.Collections;

public final class ActivityCommand implements Runnable {
    /**
     * Selects the branch in run; any value other than 0 to 10, such as 11, falls to the default
     * branch.
     */
    public final int caseId;
    public final MainActivity activity;

    public ActivityCommand(MainActivity activity, int caseId) {
        this.caseId = caseId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 0: {
                // Cases 0 and 6 resume listening only when enabled is set and recognizing, speaking
                // and recognizerListening are all clear; if any of those flags is active, listening
                // stays held.
                if (!activity.enabled || activity.recognizing || activity.speaking || activity.recognizerListening) return;
                activity.setListeningHeld(false);
                return;
            }
            case 1: { // ota progress
                // The reported percent is always 1 in this case.
                activity.sendEvent("ota_progress", MapUtils.mapOf(new KeyValue[]{new KeyValue("percent", 1), new KeyValue("status", "downloading")}));
                return;
            }
            case 2: { // stop listening
                // If muteSystemAudio throws, the recognizer is not cancelled and
                // recognizerListening stays true, because the exception skips every remaining step.
                try {
                    activity.muteSystemAudio();
                    SpeechRecognizer recognizer = activity.recognizer;
                    if (recognizer != null) recognizer.cancel();
                    activity.recognizerListening = false;
                    activity.sendEvent("stt_state", Collections.singletonMap("listening", false));
                } catch (Exception ignored) {}
                return;
            }
            case 3: { // final speech result
                // finished is set before the event is sent, so running this case again for the
                // same transcript emits only one final result.
                if (!activity.recognizerListening || TextUtil.isBlank(activity.transcript) || activity.finished) return;
                activity.finished = true;
                String text = activity.transcript;
                // A cached lastResult is preferred; only when it is null are features computed
                // from the transcript.
                java.util.Map features = activity.lastResult != null ? activity.lastResult : activity.extractFeatures(text, false);
                activity.stopListening();
                activity.sendEvent("stt_result", MapUtils.mapOf(new KeyValue[]{new KeyValue("text", text), new KeyValue("final", true), new KeyValue("biometrics", features)}));
                if (activity.enabled && !activity.recognizing && !activity.speaking) {
                    // After 220 ms, case 0 checks the flags again before resuming, because
                    // speaking or recognizing may start during the delay.
                    activity.mainHandler.postDelayed(new ActivityCommand(activity, 0), 220L);
                }
                return;
            }
            case 4: {
                // Unlike cases 0 and 6, case 4 and the default branch ignore recognizerListening.
                if (!activity.enabled || activity.recognizing || activity.speaking) return;
                activity.setListeningHeld(false);
                return;
            }
            case 5: {
                // Cases 5 and 10 resume listening unconditionally, with no check of the flags.
                activity.setListeningHeld(false);
                return;
            }
            case 6: {
                if (!activity.enabled || activity.recognizing || activity.speaking || activity.recognizerListening) return;
                activity.setListeningHeld(false);
                return;
            }
            case 7: { // tts finished
                activity.speaking = false;
                activity.sendEvent("tts_state", Collections.singletonMap("speaking", false));
                if (activity.enabled && !activity.recognizing) {
                    // Case 7 posts the guarded default branch after 280 ms. Case 8 instead posts
                    // the unconditional case 10 after 350 ms, so that path resumes even if
                    // recognizing starts in between.
                    activity.mainHandler.postDelayed(new ActivityCommand(activity, 11), 280L);
                }
                return;
            }
            case 8: { // tts finished
                activity.speaking = false;
                activity.sendEvent("tts_state", Collections.singletonMap("speaking", false));
                if (activity.enabled && !activity.recognizing) {
                    activity.mainHandler.postDelayed(new ActivityCommand(activity, 10), 350L);
                }
                return;
            }
            case 9: { // tts started
                // speaking is set first, so any idle check that runs afterward leaves listening
                // held.
                activity.speaking = true;
                activity.stopListening();
                try {
                    AudioManager am = activity.audioManager;
                    // Unmutes the music stream with no flags; a failure is ignored so the
                    // tts_state event is still sent.
                    if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                } catch (Exception ignored) {}
                activity.sendEvent("tts_state", Collections.singletonMap("speaking", true));
                return;
            }
            case 10: {
                activity.setListeningHeld(false);
                return;
            }
            default: {
                if (!activity.enabled || activity.recognizing || activity.speaking) return;
                activity.setListeningHeld(false);
            }
        }
    }
}
