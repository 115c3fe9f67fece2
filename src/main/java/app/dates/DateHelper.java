package app.dates;

import java.util.Calendar;
import java.util.Date;

/** Date helpers. */
public final class DateHelper {
    private static final int[] FIELDS = {Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE,
            Calendar.HOUR_OF_DAY, Calendar.DATE, Calendar.MONTH};

    private DateHelper() {}

    /** The date with the calendar fields finer than the given one (e.g. Calendar.DATE) at their minimum. */
    public static Date truncate(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        for (int f : FIELDS) {
            if (f == field) {
                break;
            }
            c.set(f, c.getActualMinimum(f));
        }
        return c.getTime();
    }
}
