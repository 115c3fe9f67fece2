/*
 * Immutable pair of a failed sync step's description and the exception that caused it.
 */
package app.sync;

/** A sync error: what failed, and why. */
public class ErrorEntry {
    private final String message;
    private final Exception exception;

    public ErrorEntry(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }
}
