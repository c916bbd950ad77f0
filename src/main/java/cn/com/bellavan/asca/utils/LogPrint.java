package cn.com.bellavan.asca.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Local operation log: appends records to one .txt file per day (yyyy-MM-dd.txt) in a folder.
 * Callers pass a JSON record followed by a comma; each record goes on its own line.
 */
public class LogPrint {

    private static final String TAG = "LogPrint";

    private LogPrint() {
    }

    /** Appends content to today's log file in dirPath, creating the folder and file as needed. */
    public static synchronized void printLog(String content, String dirPath) {
        if (content == null || dirPath == null) {
            return;
        }
        if (!FileUtil.createOrExistsDir(dirPath)) {
            Log.e(TAG, "cannot create log folder " + dirPath);
            return;
        }
        String fileName = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".txt";
        File file = new File(dirPath, fileName);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(content);
            writer.write("\n");
        } catch (IOException e) {
            Log.e(TAG, "cannot write log " + file, e);
        }
    }
}
