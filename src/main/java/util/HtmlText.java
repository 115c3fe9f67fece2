/*
 * Gathers small static string helpers used when building HTML pages, form bodies, file names and
 * SQL text; none depends on another. escape, jsEscape and encode turn null into an empty string,
 * while toFileName and cleanText need a non-null text.
 */
package util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/** Text helpers for HTML and form bodies. */
public final class HtmlText {
    private HtmlText() {}

    /** Escapes text for use inside HTML. */
    public static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /** Escapes text as JavaScript's escape() does, for the page's unescape(). */
    public static String jsEscape(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            // Letters, digits and @*_+-./ pass through unchanged.
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0) {
                b.append(c);
            } else {
                // Chars below 256 become %XX and all others %uXXXX. For example, a space gives
                // %20, é (0xE9) gives %E9 and € (0x20AC) gives %u20AC. Each UTF-16 unit is escaped
                // on its own, so a surrogate pair gives two %u groups.
                b.append(String.format(Locale.US, c < 256 ? "%%%02X" : "%%u%04X", (int) c));
            }
        }
        return b.toString();
    }

    /** An amount of money with two decimals; text that is no number stays as it is. */
    public static String format(String amount) {
        try {
            // For example, "3" gives "3.00", while "abc" fails to parse and is returned as "abc".
            return String.format(Locale.US, "%.2f", Double.parseDouble(amount));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /** A file name for a URL: every character but letters, digits, '.' and '-' becomes '_'. */
    public static String toFileName(String url) {
        // For example, "a/b?c=1" becomes "a_b_c_1".
        return url.replaceAll("[^A-Za-z0-9.-]", "_");
    }

    /** The value of an attribute in a server answer such as {@code <Response stat="ok"/>}, or null. */
    public static String getAttribute(String xml, String attribute) {
        // The \b keeps "stat" from matching inside "xstat"; when the attribute occurs more than
        // once, the first occurrence wins.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + attribute + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Text without a byte order mark or carriage returns. */
    public static String cleanText(String text) {
        return text.replace("\uFEFF", "").replace("\r", "");
    }

    /** An SQL identifier in double quotes. */
    public static String quote(String name) {
        return "\"" + name + "\"";
    }

    /** Equal values, null equal to null. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Encodes a value for a form body or query string. */
    public static String encode(String text) {
        try {
            // Form encoding turns a space into "+". UTF-8 is always supported, so the catch only
            // satisfies the checked exception.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
