/*
 * Reports unusable Google Play services and puts the given status code into the message.
 */
package nativemap;

/** Google Play services are missing or unusable (the status code of GoogleApiAvailability). */
public class PlayServicesException extends Exception {
    public PlayServicesException(int statusCode) {
        super("Google Play services unavailable: " + statusCode);
    }
}
