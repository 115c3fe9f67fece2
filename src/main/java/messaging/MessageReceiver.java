package messaging;

import com.google.gson.JsonObject;

/** A screen that shows push messages for the active profile while it is open. */
public interface MessageReceiver {
    /** The message: title, body, image, its metadata, and its data under "data". */
    void receiveMessage(JsonObject message);
}
