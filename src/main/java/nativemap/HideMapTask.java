package nativemap;

import android.view.View;

import jsbridge.BridgeTask;

import v1.o_2;
import v1.q_2;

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
        if (shouldAnimate) {
            bridge.getMapView().animate()
                    .alpha(0f)
                    .setDuration(400)
                    .setListener(new HideAnimatorListener(this, messageID));

        } else {
            // Do it now
            bridge.getMapView().setVisibility(View.GONE);
        }
    }

    @Override
    public String perform() {
        try {
            boolean shouldAnimate = false;
            if (!"undefined".equals(options)) {
                o_2 json = q_2.d(options).b();
                if (json.r("shouldAnimate"))
                    shouldAnimate = json.q("shouldAnimate").i();
            }

            final boolean animate = shouldAnimate;
            bridge.runOnMainThread(() -> hideMap(animate, messageID));
        } catch (Exception ex) {
            bridge.respond(messageID, ex, null);
        }
        return null;
    }
}
