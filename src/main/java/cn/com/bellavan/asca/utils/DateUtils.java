package cn.com.bellavan.asca.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** Formats as "yyyy-MM-dd HH:mm:ss" in the default time zone; "" for null. */
    public static String dateToString(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
