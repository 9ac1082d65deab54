/*
 * Runs a volume step on the given AudioManager, chosen by caseId. Case 1 unmutes the music stream
 * that muteSystemAudio muted.
 */
package unnamed;

import android.media.AudioManager;

public final class VolumeFadeTask implements Runnable {
    public final int caseId;
    public final AudioManager audioManager;

    public VolumeFadeTask(int caseId, AudioManager audioManager) {
        this.caseId = caseId;
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 1:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                return;
            default:
        }
    }
}
