/*
 * Unchecked error for a filter expression that has no SQL form.
 */
package app.storage;

/** A filter expression that cannot be turned into SQL. */
public class SqlConversionException extends RuntimeException {
    public SqlConversionException(String message) {
        super(message);
    }
}
