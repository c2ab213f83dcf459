// Stands in for the maker's library class FileUtil.
package cn.com.selmelin.android.util;

import android.os.Environment;

import cn.com.selmelin.android.app.InjectApplication;

import java.io.File;
import java.io.IOException;

/** File helpers. */
public class FileUtil {
    public static boolean existSDcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The app's temp folder (under its cache dir), created. */
    public static File getTempFolder() {
        File folder = new File(InjectApplication.getApplication().getCacheDir(), "temp");
        folder.mkdirs();
        return folder;
    }

    /** The (empty, new if missing) file name in folder; the folder is created. */
    public static File createNewFile(File folder, String name) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + file);
        }
        return file;
    }
}
