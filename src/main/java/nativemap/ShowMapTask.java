/*
 * Shows the map panel on the main thread. It checks that Google Play services are usable and sizes
 * the panel with margins from the options. It then makes the panel visible, with or without a
 * fade-in, and creates the map fragment only when none exists. A new map is answered through
 * MapReadyCallback once ready and an existing one at once, so initialZoomLevel only takes effect
 * on the first display after startup or destroy.
 */
package nativemap;

import android.view.View;
import android.widget.FrameLayout;

import jsbridge.BridgeTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;
import com.cylara.mobiaudit.R;

class ShowMapTask extends BridgeTask {
    final NativeMapBridge bridge;
    final int messageID;
    final String options;

    ShowMapTask(NativeMapBridge bridge, int messageID, String options) {
        this.bridge = bridge;
        this.messageID = messageID;
        this.options = options;
    }

    // Responder (main thread)
    private void showMap(final int messageID, final String optionsJSON) {
        try {
            int googlePlayStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(bridge.fragment.getContext());
            // Any status other than 0 means Play services cannot be used; the page gets a
            // PlayServicesException carrying that status and the panel stays untouched.
            if (googlePlayStatus != 0) {
                bridge.respond(messageID, new PlayServicesException(googlePlayStatus), null);
                return;
            }

            JSONObject json;
            try {
                json = new JSONObject(optionsJSON);
            } catch (JSONException e) {
                // Wrapping the parse error lets the outer catch send it back as an error reply.
                throw new RuntimeException(e);
            }
            // Margins are given in dp and scaled by screen density, e.g. top 56 at density 3.0
            // becomes 168 px; missing sides default to 0.
            int topSpace = json.optInt("top", 0);
            int leftSpace = json.optInt("left", 0);
            int bottomSpace = json.optInt("bottom", 0);
            int rightSpace = json.optInt("right", 0);

            Double initialZoomLevel = null;
            // A present but non-numeric initialZoomLevel becomes -1, which setupMap ignores.
            if (json.has("initialZoomLevel"))
                initialZoomLevel = json.optDouble("initialZoomLevel", -1);

            boolean shouldAnimate = json.optBoolean("shouldAnimate", false);


            float scale = bridge.fragment.getResources().getDisplayMetrics().density;

            View rl = bridge.getMapView();
            // Alpha is reset because an animated hide leaves the panel fully transparent.
            rl.setAlpha(1.f);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rl.getLayoutParams();

            lp.setMargins((int) (leftSpace * scale), (int) (topSpace * scale), (int) (rightSpace * scale), (int) (bottomSpace * scale));

            rl.setLayoutParams(lp);

            if (shouldAnimate) {
                rl.setAlpha(0.f);
                rl.setVisibility(View.VISIBLE);

                // Clearing the listener drops any HideAnimatorListener left on the view's animator
                // by an earlier animated hide. Otherwise it would hide the panel again and reply
                // to the old message when this fade ends.
                bridge.getMapView().animate()
                        .alpha(1f)
                        .setDuration(400)
                        .setListener(null);
            } else {
                rl.setAlpha(1.f);
                rl.setVisibility(View.VISIBLE);
            }

            // only display map if not available yet.
            if (bridge.mapFragment == null) {
                // The new fragment replaces whatever is in map_container, and getMapAsync later
                // hands the map to MapReadyCallback, which sends this call's reply.
                bridge.mapFragment = new SupportMapFragment();
                bridge.fragment.getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.map_container, bridge.mapFragment)
                        .commit();

                bridge.mapFragment.getMapAsync(new MapReadyCallback(this, initialZoomLevel, messageID));
            } else {
                // The map is already there: it is shown again, and the page hears so at once.
                bridge.respond(messageID, null, null);
            }
        } catch (Exception ex) {
            bridge.respond(messageID, ex, null);
        }
    }

    @Override
    public String perform() {
        bridge.runOnMainThread(() -> showMap(messageID, options));
        return null;
    }
}
