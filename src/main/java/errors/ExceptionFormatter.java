/*
 * Renders an exception's printed stack trace, causes included, as one string.
 */
package errors;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Text of an exception for logs: its stack trace with causes. */
public final class ExceptionFormatter {
    private ExceptionFormatter() {}

    public static String format(Throwable t) {
        // Null yields an empty string rather than an exception.
        if (t == null) {
            return "";
        }
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
