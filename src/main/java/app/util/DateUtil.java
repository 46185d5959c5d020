/*
 * Formats the current time for file names and as epoch milliseconds, and converts between epoch
 * milliseconds and the locale's short date text.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting helpers.
 */
public class DateUtil {

    /**
     * Uses the default locale and time zone; ImageUtil builds photo file names from this stamp.
     */
    public static String timestampForFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");
        return dateFormat.format(new Date());
    }

    public static String nowMillis() {
        return String.valueOf(new Date().getTime());
    }

    public static String formatDate(long epochMillis) {
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
        return formatter.format(epochMillis);
    }

    /**
     * A short date carries no time, so the result is midnight of that day in the default time
     * zone; unparseable text throws ParseException.
     */
    public static Long parseDate(String text) throws ParseException {
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
        return formatter.parse(text).getTime();
    }
}
