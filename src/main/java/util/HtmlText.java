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

    /** An amount of money with two decimals; text that is no number stays as it is. */
    public static String format(String amount) {
        try {
            return String.format(Locale.US, "%.2f", Double.parseDouble(amount));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /** A file name for a URL: every character but letters, digits, '.' and '-' becomes '_'. */
    public static String toFileName(String url) {
        return url.replaceAll("[^A-Za-z0-9.-]", "_");
    }

    /** Encodes a value for a form body or query string. */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
