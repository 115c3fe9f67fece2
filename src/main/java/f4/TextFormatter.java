/*
 * Renders HTML-marked localized text as plain text; null becomes an empty string.
 */
package f4;

import android.text.Html;

/** Texts of the localization as they are shown: their HTML markup rendered to plain text. */
public final class TextFormatter {
    private TextFormatter() {}

    public static String format(String text) {
        return text == null ? "" : Html.fromHtml(text).toString();
    }
}
