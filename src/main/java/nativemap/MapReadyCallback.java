/*
 * Finishes a first display: once the map arrives, it wires the map into the bridge with the
 * requested zoom and only then sends the success reply, so the map is set up before the page hears
 * back.
 */
package nativemap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class MapReadyCallback implements OnMapReadyCallback {
    final ShowMapTask task;
    final Double initialZoomLevel;
    final int messageID;

    MapReadyCallback(ShowMapTask task, Double initialZoomLevel, int messageID) {
        this.task = task;
        this.initialZoomLevel = initialZoomLevel;
        this.messageID = messageID;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        task.bridge.setupMap(googleMap, initialZoomLevel);
        task.bridge.respond(messageID, null, null);
    }
}
