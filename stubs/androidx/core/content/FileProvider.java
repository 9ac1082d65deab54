/*
 * Stand-in for androidx.core's FileProvider, which is not served here. It builds the content URI
 * of a file under the app's cache or files folder: content://<authority>/<root>/<path below it>.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            String[] names = {"cache", "files"};
            File[] roots = {context.getCacheDir(), context.getFilesDir()};
            for (int index = 0; index < roots.length; index++) {
                String root = roots[index].getCanonicalPath();
                if (path.startsWith(root + File.separator)) {
                    String relative = path.substring(root.length() + 1);
                    return new Uri.Builder().scheme("content").authority(authority)
                            .encodedPath("/" + names[index] + "/" + Uri.encode(relative, "/")).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }
}
