package util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Text helpers for HTML and form bodies. */
public final class HtmlText {
    private HtmlText() {}

    /** Escapes text for use inside HTML. */
    public static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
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
