/*
 * An unchecked exception raised when a database cannot be opened, keeping the cause.
 */
package errors;

/** A database that cannot be opened. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
