/*
 * Reports download progress on the activity's UI thread, chosen by caseId. Case 0 sends
 * ota_progress with the percent and status downloading.
 */
package unnamed;

import ar.com.ixvefen.ainhoa.MainActivity;

public final class ProgressUpdateTask implements Runnable {
    public final MainActivity activity;
    public final int percent;
    public final int caseId;

    public ProgressUpdateTask(MainActivity activity, int percent, int caseId) {
        this.activity = activity;
        this.percent = percent;
        this.caseId = caseId;
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 0:
                activity.sendEvent("ota_progress", MapUtils.mapOf(new KeyValue("percent", percent), new KeyValue("status", "downloading")));
                return;
            default:
        }
    }
}
