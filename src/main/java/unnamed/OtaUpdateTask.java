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
    public final int kind;
    public final MainActivity activity;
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
                MainActivity activity2 = this.activity;
                String apkUrl = (String) this.payload;
                int i = MainActivity.defaultZero;
                HttpURLConnection httpUrlConnection = null;
                try {
                    activity2.mainHandler.post(new ActivityCommand(activity2, 1));
                    File file = new File(activity2.getCacheDir(), "demoapp_ota_update.apk");
                    if (file.exists()) file.delete();
                    httpUrlConnection = (HttpURLConnection) new URL(apkUrl).openConnection();
                    httpUrlConnection.setInstanceFollowRedirects(true);
                    httpUrlConnection.setConnectTimeout(15000);
                    httpUrlConnection.setReadTimeout(45000);
                    httpUrlConnection.connect();
                    int contentLength = httpUrlConnection.getContentLength();
                    if (contentLength < 1) contentLength = 1;
                    InputStream inputStream = httpUrlConnection.getInputStream();
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            byte[] bArr = new byte[32768];
                            long j = 0;
                            long j2 = 0;
                            while (true) {
                                int read = inputStream.read(bArr);
                                if (read == -1) break;
                                fileOutputStream.write(bArr, 0, read);
                                j += read;
                                long currentTimeMillis = System.currentTimeMillis();
                                // Progress is reported at most every 180 ms, kept within 1..99
                                if (currentTimeMillis - j2 > 180) {
                                    int i2 = (int) ((double) j / contentLength * 100.0d);
                                    if (i2 < 1) i2 = 1;
                                    else if (i2 > 99) i2 = 99;
                                    activity2.mainHandler.post(new ProgressUpdateTask(activity2, i2, 0));
                                    j2 = currentTimeMillis;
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
                    activity2.mainHandler.post(new OtaUpdateTask(activity2, file, 1));
                    return;
                } catch (Exception e) {
                    if (httpUrlConnection != null) httpUrlConnection.disconnect();
                    activity2.mainHandler.post(new OtaUpdateTask(activity2, e, 2));
                    return;
                }
            case 1:
                File apkFile = (File) this.payload;
                int i3 = MainActivity.defaultZero;
                KeyValue[] pairArr = new KeyValue[2];
                pairArr[0] = new KeyValue("percent", 100);
                pairArr[1] = new KeyValue("status", "installing");
                activity.sendEvent("ota_progress", MapUtils.mapOf(pairArr));
                try {
                    Uri fromFile = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fromFile, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    return;
                } catch (Exception e2) {
                    KeyValue[] pairArr2 = new KeyValue[3];
                    pairArr2[0] = new KeyValue("percent", 0);
                    pairArr2[1] = new KeyValue("status", "error");
                    String message = e2.getMessage();
                    if (message == null) message = "Error abriendo instalador";
                    pairArr2[2] = new KeyValue("error", message);
                    activity.sendEvent("ota_progress", MapUtils.mapOf(pairArr2));
                    return;
                }
            default:
                Exception e3 = (Exception) serializable;
                int i4 = MainActivity.defaultZero;
                KeyValue[] pairArr3 = new KeyValue[3];
                pairArr3[0] = new KeyValue("percent", 0);
                pairArr3[1] = new KeyValue("status", "error");
                String message2 = e3.getMessage();
                if (message2 == null) message2 = "Error OTA";
                pairArr3[2] = new KeyValue("error", message2);
                activity.sendEvent("ota_progress", MapUtils.mapOf(pairArr3));
                return;
        }
    }
}
