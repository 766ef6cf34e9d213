/*
 * Formats millisecond times as date or date-and-time strings in the default time zone, and tests
 * strings for blank content.
 */
package co.calnodor.scanner.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringHelper {

    public static String getDateFromMills(long mills) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(mills));
    }

    public static String getDateTimeFromMills(long mills) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(mills));
    }

    /**
     * Null, empty or only blanks.
     */
    public static boolean isEmpty(String str) {
        // trim drops spaces and control characters, so "\t " counts as empty.
        return str == null || str.trim().length() == 0;
    }
}
