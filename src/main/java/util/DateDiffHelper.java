package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date helpers. */
public final class DateDiffHelper {
    private DateDiffHelper() {}

    /** Whole days from b to a (a - b), for dates truncated to midnight. */
    public static int daysBetween(Date a, Date b) {
        return (int) Math.round((a.getTime() - b.getTime()) / 86400000.0);
    }

    /** A local date and time as yyyy-MM-dd HH:mm:ss. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
