/*
 * Checked, so every encode path must declare or handle it; JsonWriter throws it for an unhandled
 * class.
 */
package app.encoding;

/** An object that no registered encoder can write. */
public class EncodingException extends Exception {
    public EncodingException(String message) {
        super(message);
    }
}
