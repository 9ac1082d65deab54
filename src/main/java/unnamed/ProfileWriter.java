/*
 * Stand-in for the runtime's profile writer, which is not served here. writeProfile records the
 * install by writing the package's lastUpdateTime to
 * profileinstaller_profileWrittenFor_lastUpdateTime.dat in the files folder, and skips the write
 * when that file already holds it, unless force is set.
 */
package unnamed;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

public final class ProfileWriter {
    // The diagnostics that ignore everything.
    public static final Object EMPTY_DIAGNOSTICS = new Object();

    public static void writeProfile(Context context, Executor executor, Object diagnostics, boolean force) {
        File record = new File(context.getFilesDir(), "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        try {
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            if (!force && record.exists()) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(record))) {
                    if (in.readLong() == lastUpdateTime) return;
                }
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(record))) {
                out.writeLong(lastUpdateTime);
            }
        } catch (Exception ignored) {
            // Without the package's info or the file, no profile is written this time.
        }
    }
}
