/*
 * Formats and parses the date texts the app exchanges, always with Locale.US and a fresh
 * SimpleDateFormat per call, since that class keeps mutable state. Each parse method tries its
 * patterns in order through parse and returns null when none fits. A null zone means the device's
 * default time zone; UTC is used for server, attachment and manifest times.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date helpers: the server's and the page's date texts, and day differences. */
public final class DateDiffHelper {
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DateDiffHelper() {}

    /**
     * A null zone leaves the formatter on the default time zone.
     */
    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        if (zone != null) {
            f.setTimeZone(zone);
        }
        return f;
    }

    /** The text read with the first pattern that fits it, or null. */
    private static Date parse(String text, TimeZone zone, String... patterns) {
        if (text == null) {
            return null;
        }
        for (String p : patterns) {
            try {
                // DateFormat.parse(String) may stop before the end of the text, so a shorter
                // pattern can match a longer text. This is why the longest pattern usually comes
                // first: parseDate tries the full timestamp before yyyy-MM-dd, so a timestamp
                // keeps its time.
                return format(p, zone).parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /** Whole days from b to a (a - b), for dates truncated to midnight. */
    public static int daysBetween(Date a, Date b) {
        // Rounding rather than truncating absorbs daylight-saving shifts. A 23-hour day is
        // 82800000 ms, or 0.958 days, which rounds to 1.
        return (int) Math.round((a.getTime() - b.getTime()) / 86400000.0);
    }

    /** A local date and time as yyyy-MM-dd HH:mm:ss. */
    public static String formatDate(Date date) {
        return format("yyyy-MM-dd HH:mm:ss", null).format(date);
    }

    public static String formatTime(Date date) {
        return format("HH:mm", null).format(date);
    }

    /** yyyy-MM-dd (local). */
    public static Date parseDate(String text) {
        return parse(text, null, ISO, "yyyy-MM-dd");
    }

    /** HH:mm (local). */
    public static Date parseTime(String text) {
        return parse(text, null, "HH:mm:ss", "HH:mm");
    }

    /** A local date and time as the server writes it: yyyy-MM-dd'T'HH:mm:ss.SSS. */
    public static Date parseLocal(String text) {
        return parse(text, null, ISO);
    }

    public static String toLocalString(Date date) {
        return date == null ? null : format(ISO, null).format(date);
    }

    /** yyyy-MM-dd'T'HH:mm:ss.SSS in UTC. */
    public static String formatUtc(Date date) {
        return format(ISO, UTC).format(date);
    }

    public static Date parseAttachmentDate(String text) {
        // Tries the pattern with milliseconds, then without, then with a space instead of 'T'; all
        // are read as UTC.
        return parse(text, UTC, ISO, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
    }

    /** A dataset manifest date (UTC). */
    public static Date parseDateTime(String text) {
        return parse(text, UTC, ISO, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
    }

    /** The server's clock in an inbox (UTC). */
    public static Date parseServerTime(String text) {
        // Here the pattern without milliseconds comes first, so for a text with milliseconds it
        // matches the leading part and the milliseconds are dropped.
        return parse(text, UTC, "yyyy-MM-dd'T'HH:mm:ss", ISO);
    }
}
