package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date helpers. */
public final class DateDiffHelper {
    private DateDiffHelper() {}

    /** A local date and time as yyyy-MM-dd HH:mm:ss. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
