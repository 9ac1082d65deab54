/*
 * Runs one step of an over-the-air app update, chosen by kind, and chains the steps by posting new
 * instances to the activity's main handler. Kind 0 downloads the APK at the URL payload into the
 * cache directory and posts progress percentages while reading. It then posts kind 1 with the File
 * on success, or kind 2 with the Exception on failure. Kind 1 sends a final ota_progress event and
 * opens the system package installer on the file. Any other kind reports its payload exception as
 * an ota_progress error event.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import ar.com.ixvefen.ainhoa.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

public final class OtaUpdateTask implements Runnable {
    /**
     * Selects the branch in run(): 0 downloads, 1 installs, and every other value reports an
     * error. The kind also fixes what payload must hold.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Holds a URL String for kind 0, a File for kind 1 and an Exception otherwise. run() casts
     * without checking, so a mismatched payload throws ClassCastException.
     */
    public final Serializable payload;

    public OtaUpdateTask(MainActivity mainActivity, Serializable serializable, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.payload = serializable;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Serializable serializable = this.payload;
        switch (this.kind) {
            case 0:
                String apkUrl = (String) this.payload;
                HttpURLConnection httpUrlConnection = null;
                try {
                    activity.mainHandler.post(new ActivityCommand(activity, 1));
                    File file = new File(activity.getCacheDir(), "demoapp_ota_update.apk");
                    // A file left over from an earlier run is removed, so the download starts from
                    // an empty file at a fixed cache path.
                    if (file.exists()) file.delete();
                    httpUrlConnection = (HttpURLConnection) new URL(apkUrl).openConnection();
                    httpUrlConnection.setInstanceFollowRedirects(true);
                    // Connecting may take up to 15 s and each read may block up to 45 s; a timeout
                    // ends up in the catch below.
                    httpUrlConnection.setConnectTimeout(15000);
                    httpUrlConnection.setReadTimeout(45000);
                    httpUrlConnection.connect();
                    int contentLength = httpUrlConnection.getContentLength();
                    // An unknown length (-1) or 0 becomes 1, which keeps the ratio positive. The
                    // percent then just clamps at 99 until the download ends.
                    if (contentLength < 1) contentLength = 1;
                    InputStream inputStream = httpUrlConnection.getInputStream();
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[32768];
                            long downloaded = 0;
                            long lastReport = 0;
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read == -1) break;
                                fileOutputStream.write(buffer, 0, read);
                                downloaded += read;
                                long currentTimeMillis = System.currentTimeMillis();
                                // Progress is reported at most every 180 ms, kept within 1..99
                                if (currentTimeMillis - lastReport > 180) {
                                    // For example, 500,000 of 2,000,000 bytes gives 0.25 * 100 =
                                    // 25. The value 100 is never sent here; the install step sends
                                    // it.
                                    int percent = (int) ((double) downloaded / contentLength * 100.0d);
                                    if (percent < 1) percent = 1;
                                    else if (percent > 99) percent = 99;
                                    activity.mainHandler.post(new ProgressUpdateTask(activity, percent, 0));
                                    lastReport = currentTimeMillis;
                                }
                            }
                            fileOutputStream.flush();
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                try {
                                    fileOutputStream.close();
                                } catch (Throwable closeError) {
                                    ThrowableUtils.addSuppressed(th, closeError);
                                }
                                throw th2;
                            }
                        }
                        fileOutputStream.close();
                    } catch (Throwable th3) {
                        try {
                            throw th3;
                        } catch (Throwable th4) {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable closeError) {
                                    ThrowableUtils.addSuppressed(th3, closeError);
                                }
                            }
                            throw th4;
                        }
                    }
                    inputStream.close();
                    httpUrlConnection.disconnect();
                    // On success, the finished file is handed to kind 1 through the main handler.
                    activity.mainHandler.post(new OtaUpdateTask(activity, file, 1));
                    return;
                } catch (Exception e) {
                    if (httpUrlConnection != null) httpUrlConnection.disconnect();
                    activity.mainHandler.post(new OtaUpdateTask(activity, e, 2));
                    return;
                }
            case 1:
                File apkFile = (File) this.payload;
                KeyValue[] pairArr = new KeyValue[2];
                pairArr[0] = new KeyValue("percent", 100);
                pairArr[1] = new KeyValue("status", "installing");
                activity.sendEvent("ota_progress", MapUtils.mapOf(pairArr));
                try {
                    // The content URI comes from a FileProvider whose authority is the package
                    // name plus ".fileprovider". If that provider cannot serve this file,
                    // getUriForFile throws and the error event below is sent.
                    Uri fromFile = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fromFile, "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI; NEW_TASK starts the
                    // installer in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    return;
                } catch (Exception e2) {
                    KeyValue[] pairArr2 = new KeyValue[3];
                    pairArr2[0] = new KeyValue("percent", 0);
                    pairArr2[1] = new KeyValue("status", "error");
                    String message = e2.getMessage();
                    // Uses a fallback text when the exception has no message, so the error field
                    // is never null.
                    if (message == null) message = "Error abriendo instalador";
                    pairArr2[2] = new KeyValue("error", message);
                    activity.sendEvent("ota_progress", MapUtils.mapOf(pairArr2));
                    return;
                }
            default:
                Exception e3 = (Exception) serializable;
                KeyValue[] pairArr3 = new KeyValue[3];
                pairArr3[0] = new KeyValue("percent", 0);
                pairArr3[1] = new KeyValue("status", "error");
                String message2 = e3.getMessage();
                // Uses the same fallback rule as the install branch, so error events always carry
                // a non-null message.
                if (message2 == null) message2 = "Error OTA";
                pairArr3[2] = new KeyValue("error", message2);
                activity.sendEvent("ota_progress", MapUtils.mapOf(pairArr3));
                return;
        }
    }
}
