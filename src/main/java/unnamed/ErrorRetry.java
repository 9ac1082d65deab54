/*
 * Starts or holds listening on the activity's UI thread. Case 0 is posted by setListeningHeld:
 * with flag false it starts a new recognizer session, with flag true it holds listening down.
 * Case 1 is posted by onError and starts a new recognizer session.
 */
package unnamed;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import ar.com.ixvefen.ainhoa.MainActivity;

public final class ErrorRetry implements Runnable {
    public final MainActivity activity;
    public final boolean flag;
    public final int caseId;

    public ErrorRetry(MainActivity activity, boolean flag, int caseId) {
        this.activity = activity;
        this.flag = flag;
        this.caseId = caseId;
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 0: {
                if (this.flag) {
                    activity.stopListening();
                    return;
                }
                startSession();
                return;
            }
            default: {
                startSession();
            }
        }
    }

    private void startSession() {
        activity.createRecognizer();
        SpeechRecognizer recognizer = activity.recognizer;
        if (recognizer == null) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, activity.languageTag);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
    }
}
