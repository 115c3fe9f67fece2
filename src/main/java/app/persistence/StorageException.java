/*
 * Unchecked, so writers may throw it undeclared; the cause keeps the underlying error.
 */
package app.persistence;

/** App data that could not be written. */
public class StorageException extends RuntimeException {
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
