/*
 * Carries an HTTP error status and the response body; the message reads, for example, HTTP 404.
 */
package app.sync;

/** An HTTP error status from the server, with the body it sent. */
public class ServerException extends Exception {
    private final String body;

    public ServerException(int status, String body) {
        super("HTTP " + status);
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
