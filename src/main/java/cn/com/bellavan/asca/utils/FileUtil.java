package cn.com.bellavan.asca.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folder helpers: the external storage root, creating folders, and the app's own external folder
 * where the local operation log (.txt files written by {@link LogPrint}) lives.
 */
public class FileUtil {

    private FileUtil() {
    }

    /** Root of the shared external storage. */
    public static File getRootPath() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * True when the path is an existing folder or has just been created; false when it is a file
     * or could not be created.
     */
    public static boolean createOrExistsDir(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            return file.isDirectory();
        }
        return file.mkdirs() || file.isDirectory();
    }

    /**
     * The app's own external files folder (internal files folder when external storage is not
     * available), created if missing.
     */
    public static String getExternalAppPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
