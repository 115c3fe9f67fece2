/*
 * Hides the map panel on request, either at once or after a 400 ms fade-out. perform reads the
 * optional shouldAnimate flag and posts hideMap to the main thread. hideMap then replies
 * immediately, or leaves the reply to HideAnimatorListener when the fade ends.
 */
package nativemap;

import android.view.View;

import jsbridge.BridgeTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class HideMapTask extends BridgeTask {
    final NativeMapBridge bridge;
    final String options;
    final int messageID;

    HideMapTask(NativeMapBridge bridge, String options, int messageID) {
        this.bridge = bridge;
        this.options = options;
        this.messageID = messageID;
    }

    // Responder (main thread)
    private void hideMap(boolean shouldAnimate, final int messageID) {
        // The animated branch sends no reply here; the listener replies at the animation's end, so
        // the page waits the full fade.
        if (shouldAnimate) {
            bridge.getMapView().animate()
                    .alpha(0f)
                    .setDuration(400)
                    .setListener(new HideAnimatorListener(this, messageID));

        } else {
            // Do it now
            bridge.getMapView().setVisibility(View.GONE);
            bridge.respond(messageID, null, null);
        }
    }

    @Override
    public String perform() {
        try {
            boolean shouldAnimate = false;
            // The literal text "undefined" means no options were passed, so the map hides without
            // animation, as it also does for "{}"; a parse error becomes an error reply.
            if (!"undefined".equals(options)) {
                JsonObject json = JsonParser.parseString(options).getAsJsonObject();
                if (json.has("shouldAnimate"))
                    shouldAnimate = json.get("shouldAnimate").getAsBoolean();
            }

            final boolean animate = shouldAnimate;
            bridge.runOnMainThread(() -> hideMap(animate, messageID));
        } catch (Exception ex) {
            bridge.respond(messageID, ex, null);
        }
        return null;
    }
}
