/*
 * Forwards the speech engine's utterance progress to the activity's UI thread: a start is
 * ActivityCommand case 9, a finish case 7 and an error case 8.
 */
package unnamed;

import android.speech.tts.UtteranceProgressListener;

import ar.com.ixvefen.ainhoa.MainActivity;

public final class UtteranceListener extends UtteranceProgressListener {
    public final MainActivity activity;

    public UtteranceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart(String utteranceId) {
        activity.mainHandler.post(new ActivityCommand(activity, 9));
    }

    @Override
    public final void onDone(String utteranceId) {
        activity.mainHandler.post(new ActivityCommand(activity, 7));
    }

    @Override
    public final void onError(String utteranceId) {
        activity.mainHandler.post(new ActivityCommand(activity, 8));
    }
}
