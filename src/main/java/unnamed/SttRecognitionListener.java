/*
 * Receives Android speech recognizer callbacks for one recognition session and feeds the results
 * into MainActivity. Raw audio buffers add ZCR and pitch samples, and RMS updates track energy and
 * the peak level. Partial results are screened for loudness and voice consistency before they are
 * sent as non-final stt_result events, and the final result decides which text to report. A match
 * on the emergency pattern ends the session at once. The timer timeoutRunnable on
 * activity.mainHandler is armed when energy drops after speech and is cancelled by accepted
 * speech, end of speech, errors and results.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import ar.com.ixvefen.ainhoa.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class SttRecognitionListener implements RecognitionListener {
  /**
   * session and speechEpoch are snapshots that every callback except onEvent compares with
   * activity.sessionCounter and activity.speechEpoch. Once either activity counter moves on, this
   * listener's callbacks do nothing, so an old session cannot change the current one.
   */
  public final int session;
  public final MainActivity activity;
  public final int speechEpoch;

  public SttRecognitionListener(int session, MainActivity activity, int speechEpoch) {
    this.session = session;
    this.activity = activity;
    this.speechEpoch = speechEpoch;
  }

  @Override
  public final void onBeginningOfSpeech() {
    if (session == activity.sessionCounter && speechEpoch == activity.speechEpoch) {
      activity.startTimeMillis = System.currentTimeMillis();
    }
  }

  @Override
  public final void onBufferReceived(byte[] audio) {
    // Buffers under 64 bytes, which is 32 samples, are ignored.
    if (session != activity.sessionCounter || speechEpoch != activity.speechEpoch || audio == null || audio.length < 64) return;
    try {
      // Bytes are read as 16-bit little-endian samples, and an odd trailing byte is dropped by the
      // integer division.
      int samples = audio.length / 2;
      short[] pcm = new short[samples];
      ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
      // Energy and zero-crossing count of the 16-bit PCM buffer
      double sumSquared = 0.0;
      int crossings = 0;
      for (int i = 0; i < samples; i++) {
        sumSquared += (double) pcm[i] * (double) pcm[i];
        if (i > 0 && ((pcm[i] >= 0 && pcm[i - 1] < 0) || (pcm[i] < 0 && pcm[i - 1] >= 0))) crossings++;
      }
      // Buffers with an RMS of 120 or less add neither ZCR nor pitch. For example, 1000 samples
      // that are all ±100 give an RMS of 100 and are skipped.
      if (Math.sqrt(sumSquared / samples) <= 120) return;
      // ZCR is crossings per sample. For example, 150 crossings in 1000 samples gives 0.15.
      activity.zcrHistory.add((float) crossings / samples);
      activity.zcrSamples.add(new KeyValue(System.currentTimeMillis(), (float) crossings / samples));
      // Autocorrelation pitch estimate at 16 kHz
      int minLag = 45;
      // At 16 kHz, lags 45 to 213 cover about 355 Hz down to 75 Hz. The half-buffer cap keeps at
      // least as much overlap as lag.
      int maxLag = Math.min(samples / 2, 213);
      double bestCorr = 0.0;
      int bestLag = -1;
      for (int lag = minLag; lag <= maxLag; lag++) {
        double sum = 0.0;
        int count = 0;
        // Only every second sample is used. Dividing by count evens out the shrinking overlap at
        // larger lags.
        for (int i = 0; i + lag < samples; i += 2) {
          sum += (double) pcm[i] * (double) pcm[i + lag];
          count++;
        }
        if (count <= 0) continue;
        double corr = sum / count;
        // bestCorr starts at 0, so only a positive correlation can win. If none is positive,
        // bestLag stays -1 and no pitch is recorded.
        if (corr > bestCorr) {
          bestCorr = corr;
          bestLag = lag;
        }
      }
      if (bestLag <= 0) return;
      float pitch = 16000.0f / bestLag;
      // For example, bestLag 100 gives 160 Hz and is kept, while bestLag 45 gives about 355.6 Hz,
      // which is above 340 and is dropped.
      if (!(75.0f <= pitch && pitch <= 340.0f)) return;
      activity.pitchHistory.add(pitch);
      activity.pitchSamples.add(new KeyValue(System.currentTimeMillis(), pitch));
    } catch (Exception ignored) {
    }
  }

  @Override
  public final void onEndOfSpeech() {
    if (session == activity.sessionCounter && speechEpoch == activity.speechEpoch) {
      // Cancels any pending timeout before muting.
      activity.mainHandler.removeCallbacks(activity.timeoutRunnable);
      activity.muteSystemAudio();
    }
  }

  @Override
  public final void onError(int error) {
    MainActivity activity = this.activity;
    Handler mainHandler = activity.mainHandler;
    if (session != activity.sessionCounter || speechEpoch != activity.speechEpoch) return;
    mainHandler.removeCallbacks(activity.timeoutRunnable);
    activity.muteSystemAudio();
    activity.recognizerListening = false;
    // Sends listening=false first and then the error code. privateOfflineUnavailable is true only
    // when activity.isActive() holds and the code is 12, 13 or 9.
    activity.sendEvent("stt_state", Collections.singletonMap("listening", false));
    activity.sendEvent("stt_error", MapUtils.mapOf(
      new KeyValue("code", error),
      new KeyValue("privateOfflineUnavailable", activity.isActive()
        && (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
        || error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS))
    ));
    boolean slowRetry = error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
      || error == SpeechRecognizer.ERROR_SERVER;
    if (activity.enabled && !activity.recognizing && !activity.speaking) {
      // ErrorRetry is scheduled only when the activity is enabled and is neither recognizing nor
      // speaking. Codes 5, 8 and 4 wait 450 ms, and all others wait 220 ms.
      mainHandler.postDelayed(new ErrorRetry(activity, slowRetry, 1), slowRetry ? 450 : 220);
    }
  }

  @Override
  public final void onEvent(int arg0, Bundle arg1) {
  }

  @Override
  public final void onPartialResults(Bundle results) {
    MainActivity activity = this.activity;
    ActivityCommand timeoutRunnable = activity.timeoutRunnable;
    Handler mainHandler = activity.mainHandler;
    // finished is set by an emergency match, and after that every later partial is ignored.
    if (session != activity.sessionCounter || speechEpoch != activity.speechEpoch || activity.finished) return;
    ArrayList<String> matches = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
    // Only the top hypothesis is used. A null bundle or an empty list gives an empty string and an
    // early return.
    String spoken = matches == null || matches.isEmpty() ? "" : TextUtil.trim(matches.get(0)).toString();
    if (spoken.length() == 0) return;
    // The pattern may match anywhere in the partial. A hit stops TTS, marks the session finished
    // and sends a fixed final result with emergencyStop set.
    if (activity.stopCommandMatcher.pattern.matcher(spoken).find()) {
      activity.finished = true;
      mainHandler.removeCallbacks(timeoutRunnable);
      activity.speaking = false;
      TextToSpeech textToSpeech = activity.tts;
      if (textToSpeech != null) textToSpeech.stop();
      activity.stopListening();
      activity.sendEvent("stt_result", MapUtils.mapOf(
        new KeyValue("text", "Parar de emergencia"),
        new KeyValue("final", true),
        new KeyValue("emergencyStop", true),
        new KeyValue("biometrics", activity.extractFeatures(spoken, false))
      ));
      return;
    }
    // wordRms is computed over a 420 ms window. zcr falls back to 0.09 when the features hold no
    // Double.
    float wordRms = MainActivity.computeEnergy(activity, 420L);
    Map features = activity.extractFeatures(spoken, true);
    Object zcr = features.get("zcr");
    double zcrValue = zcr instanceof Double ? (double)zcr : 0.09;
    // A partial whose pitch or ZCR drifts too far from the first accepted voice is rejected
    boolean voiceChanged = false;
    Map snapshot = activity.lastSnapshot;
    // The comparison runs only when both the stored first-voice snapshot and the current features
    // have spectralEvidence true. Otherwise voiceChanged stays false.
    if (snapshot != null
        && ObjectUtil.areEqual(snapshot.get("spectralEvidence"), true)
        && ObjectUtil.areEqual(features.get("spectralEvidence"), true)) {
      Object previousPitch = snapshot.get("pitchHz");
      double previous = ((Number)previousPitch).doubleValue();
      Object currentPitch = features.get("pitchHz");
      // The pitch change is relative to the earlier pitch, with 50 Hz as the smallest divisor. For
      // example, 120 to 180 Hz gives 0.5, which counts as a change. 120 to 165 Hz gives 0.375,
      // which counts only if ZCR also moved by more than 0.025.
      double deltaPitch = Math.abs(((Number)currentPitch).doubleValue() - previous) / Math.max(50.0, previous);
      Object previousZcr = snapshot.get("zcr");
      double deltaZcr = Math.abs(zcrValue - ((Number)previousZcr).doubleValue());
      voiceChanged = deltaPitch > 0.48 || (deltaPitch > 0.34 && deltaZcr > 0.025);
    }
    boolean acceptAggressive = false;
    if (!voiceChanged) {
      acceptAggressive = true;
      // Even with the same voice, a partial is rejected if wordRms is under 3.35, if zcr exceeds
      // 0.168, or if the peak is at least 4.5 and wordRms is below 48% of it. For example, a peak
      // of 10 needs a wordRms of at least 4.8.
      if (wordRms < 3.35f) acceptAggressive = false; else if (activity.peakLevel >= 4.5f && wordRms < activity.peakLevel * 0.48f) acceptAggressive = false; else if (zcrValue > 0.168) acceptAggressive = false;
    }
    TranscriptTracker resultState = activity.resultState;
    String normalized = TextUtil.trim(spoken).toString();
    if (normalized.length() != 0) {
      // A rejected partial whose normalized text differs from the accepted text sets diverged.
      // From then on no partial is accepted, and onResults reports acceptedText.
      if (!acceptAggressive) {
        if (!ObjectUtil.areEqual(TranscriptTracker.normalize(normalized), TranscriptTracker.normalize(resultState.acceptedText))) resultState.diverged = true;
      } else if (!resultState.diverged) {
        resultState.acceptedText = normalized;
        // lastSnapshot is set only once, from the first accepted partial with spectral evidence,
        // and it becomes the reference voice for later partials.
        if (activity.lastSnapshot == null && ObjectUtil.areEqual(features.get("spectralEvidence"), true)) {
          activity.lastSnapshot = features;
        }
        activity.transcript = spoken;
        activity.lastResult = features;
        // sessionStart marks the time of the last accepted partial, and the timeout delays are
        // measured from it.
        activity.sessionStart = System.currentTimeMillis();
        mainHandler.removeCallbacks(timeoutRunnable);
        activity.sendEvent("stt_result", MapUtils.mapOf(
          new KeyValue("text", activity.transcript),
          new KeyValue("final", false),
          new KeyValue("wordRms", wordRms),
          new KeyValue("biometrics", features)
        ));
        return;
      }
    }
    // Partials that are rejected or unchanged only reschedule the timeout, and only after a
    // transcript exists and the peak has reached 4.4.
    if (TextUtil.isBlank(activity.transcript) || activity.peakLevel < 4.4f) return;
    mainHandler.removeCallbacks(timeoutRunnable);
    // The delay is whatever remains of 2500 ms since the last accepted partial, with a minimum of
    // 100 ms. For example, 900 ms elapsed gives 1600 ms, and 2450 ms elapsed gives 100 ms.
    mainHandler.postDelayed(timeoutRunnable, Math.max(100L, 2500 - (System.currentTimeMillis() - activity.sessionStart)));
  }

  @Override
  public final void onReadyForSpeech(Bundle arg0) {
    if (session == activity.sessionCounter && speechEpoch == activity.speechEpoch) {
      activity.recognizerListening = true;
      // resetState runs before the listening=true event is sent.
      activity.resetState();
      activity.sendEvent("stt_state", Collections.singletonMap("listening", true));
    }
  }

  @Override
  public final void onResults(Bundle results) {
    MainActivity activity = this.activity;
    Handler mainHandler = activity.mainHandler;
    if (session != activity.sessionCounter || speechEpoch != activity.speechEpoch) return;
    mainHandler.removeCallbacks(activity.timeoutRunnable);
    // The timeout is cancelled even after an emergency stop, but a finished session sends nothing
    // more from here.
    if (activity.finished) return;
    activity.muteSystemAudio();
    activity.recognizerListening = false;
    ArrayList<String> matches = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
    String spoken = matches == null || matches.isEmpty() ? "" : TextUtil.trim(matches.get(0)).toString();
    if (activity.stopCommandMatcher.pattern.matcher(spoken).find()) {
      activity.speaking = false;
      TextToSpeech textToSpeech = activity.tts;
      if (textToSpeech != null) textToSpeech.stop();
      activity.sendEvent("stt_result", MapUtils.mapOf(
        new KeyValue("text", "Parar de emergencia"),
        new KeyValue("final", true),
        new KeyValue("emergencyStop", true),
        new KeyValue("biometrics", activity.extractFeatures(spoken, false))
      ));
      activity.sendEvent("stt_state", Collections.singletonMap("listening", false));
      return;
    }
    TranscriptTracker resultState = activity.resultState;
    boolean hasEnergyEvidence = activity.peakLevel >= 3.4f;
    // If diverged, the result is acceptedText. If not, and the peak is below 3.4 with nothing
    // accepted, the result is empty. Otherwise it is the recognizer's trimmed text, or
    // acceptedText when that text is blank.
    String finalText = resultState.diverged ? resultState.acceptedText : ((!hasEnergyEvidence && resultState.acceptedText.length() == 0) ? "" : TextUtil.isBlank(spoken = TextUtil.trim(spoken).toString()) ? resultState.acceptedText : spoken);
    // When the final text equals the last accepted transcript, its stored features are reused
    // instead of being extracted again.
    Map finalFeatures = ObjectUtil.areEqual(finalText, activity.transcript)
      ? (activity.lastResult != null ? activity.lastResult : activity.extractFeatures(finalText, false))
      : activity.extractFeatures(finalText, false);
    // A blank final text, or no eventSink, sends no stt_result, but listening=false is still sent
    // below.
    if (!TextUtil.isBlank(finalText) && activity.eventSink != null) {
      activity.sendEvent("stt_result", MapUtils.mapOf(
        new KeyValue("text", finalText),
        new KeyValue("final", true),
        new KeyValue("biometrics", finalFeatures)
      ));
    }
    activity.sendEvent("stt_state", Collections.singletonMap("listening", false));
    if (!activity.enabled || activity.recognizing || activity.speaking) return;
    // Listening restarts after 180 ms only when the activity is still enabled and idle.
    mainHandler.postDelayed(new ActivityCommand(activity, 6), 180);
  }

  @Override
  public final void onRmsChanged(float rmsdB) {
    MainActivity activity = this.activity;
    ActivityCommand timeoutRunnable = activity.timeoutRunnable;
    Handler mainHandler = activity.mainHandler;
    if (session != activity.sessionCounter || speechEpoch != activity.speechEpoch) return;
    long now = System.currentTimeMillis();
    // Non-positive levels are not recorded and cannot raise peakLevel. Levels of 3 or more are
    // also added to rmsHistory and rmsSamples.
    if (rmsdB > 0f) {
      activity.energyHistory.add(new KeyValue(now, rmsdB));
      if (rmsdB >= 3f) {
        activity.rmsHistory.add(rmsdB);
        activity.rmsSamples.add(new KeyValue(now, rmsdB));
      }
      if (rmsdB > activity.peakLevel) activity.peakLevel = rmsdB;
    }
    float currentRms = MainActivity.computeEnergy(activity, 360L);
    if (!TextUtil.isBlank(activity.transcript) && activity.peakLevel >= 4.4f) {
      // When energy over the last 360 ms falls below 48% of the peak (under 4.8 for a peak of 10),
      // the timeout is armed, but not within 180 ms of the last accepted partial. Louder energy
      // cancels it.
      if (currentRms < activity.peakLevel * 0.48f) {
        if (now - activity.sessionStart > 180) {
          mainHandler.removeCallbacks(timeoutRunnable);
          mainHandler.postDelayed(timeoutRunnable, Math.max(100L, 2500 - (now - activity.sessionStart)));
        }
      } else {
        mainHandler.removeCallbacks(timeoutRunnable);
      }
    }
    // Every current-session callback forwards the raw level, even when nothing was recorded.
    activity.sendEvent("stt_rms", Collections.singletonMap("rms", rmsdB));
  }
}
