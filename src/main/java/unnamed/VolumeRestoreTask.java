/*
 * Unmutes the streams that muteSystemAudio muted, once, while the activity still holds them muted.
 */
package unnamed;

import android.media.AudioManager;

import ar.com.ixvefen.ainhoa.MainActivity;

public final class VolumeRestoreTask implements Runnable {
    public final MainActivity activity;

    public VolumeRestoreTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AudioManager manager = activity.audioManager;
        if (manager == null || !activity.volumeMuted) return;
        activity.volumeMuted = false;
        for (int stream : new int[]{5, 1, 2, 3}) {
            try {
                // Each stream on its own, so a failure on one does not skip the rest.
                manager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
            } catch (Exception ignored) {
            }
        }
    }
}
