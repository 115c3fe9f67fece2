/*
 * Thrown by ServerApi.sendAttachment when the upload answer is empty or is not JSON; the cause may
 * be null.
 */
package app.sync;

/** The media upload service sent an answer that cannot be read. */
public class MediaHubResponseException extends Exception {
    public MediaHubResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
