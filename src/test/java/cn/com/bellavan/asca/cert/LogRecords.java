/*
 * Returns the last record of the newest operation log file for the tests' assertions.
 */
package cn.com.bellavan.asca.cert;

import android.content.Context;

import cn.com.bellavan.asca.bean.LogFileBean;
import cn.com.bellavan.asca.utils.FileUtil;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Reads back the app's operation log: LogPrint's dated .txt files, one "json," a line. */
public final class LogRecords {
    private LogRecords() {
    }

    public static LogFileBean last(Context context) throws Exception {
        // Sorting by file name picks the newest file only because the dated names sort in time
        // order.
        File[] files = new File(FileUtil.getExternalAppPath(context)).listFiles((d, n) -> n.endsWith(".txt"));
        Arrays.sort(files);
        List<String> lines = Files.readAllLines(files[files.length - 1].toPath());
        String line = lines.get(lines.size() - 1);
        // Each line ends with a comma after the JSON, which is cut off before Gson parses it.
        return new Gson().fromJson(line.substring(0, line.length() - 1), LogFileBean.class);
    }
}
