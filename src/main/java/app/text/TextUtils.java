package app.text;

/** Text helpers. */
public final class TextUtils {
    private TextUtils() {}

    /** Equal texts, null equal to null. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
