/*
 * Holds the app's notification builder; the private constructor stops the outer class from being
 * instantiated, and Builder only passes the context and channel id to NotificationCompat.
 */
package notifications;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/** The app's notifications. */
public final class Notifications {
    private Notifications() {}

    /** Builds a notification on a channel. */
    public static class Builder extends NotificationCompat.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
