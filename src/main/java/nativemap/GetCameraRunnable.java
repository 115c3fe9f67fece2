/*
 * Builds the reply to a camera query on the main thread. It reads the map's current camera and
 * visible region and packs them into one JSON object. That object is sent back under the task's
 * message ID, and any exception on the way becomes an error reply instead.
 */
package nativemap;

import com.google.android.gms.maps.model.VisibleRegion;

import com.google.android.gms.maps.model.CameraPosition;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

class GetCameraRunnable implements Runnable {
    final GetCameraTask task;

    GetCameraRunnable(GetCameraTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            CameraPosition camera = task.bridge.map.getCameraPosition();
            VisibleRegion visibleRegion = task.bridge.map.getProjection().getVisibleRegion();

            // Reply shape:
            // {"target":{"latitude":..,"longitude":..},"zoom":..,"bearing":..,"tilt":..,"visibleRegion":{"farLeft":{..},"farRight":{..},"nearLeft":{..},"nearRight":{..}}},
            // with each corner a latitude/longitude pair.
            JsonObject response = new JsonObject();
            response.add("target", task.bridge.latLngToJson(camera.target));

            response.add("zoom", new JsonPrimitive(camera.zoom));
            response.add("bearing", new JsonPrimitive(camera.bearing));
            response.add("tilt", new JsonPrimitive(camera.tilt));

            JsonObject visibleRegionJSON = new JsonObject();
            response.add("visibleRegion", visibleRegionJSON);

            visibleRegionJSON.add("farLeft", task.bridge.latLngToJson(visibleRegion.farLeft));
            visibleRegionJSON.add("farRight", task.bridge.latLngToJson(visibleRegion.farRight));
            visibleRegionJSON.add("nearLeft", task.bridge.latLngToJson(visibleRegion.nearLeft));
            visibleRegionJSON.add("nearRight", task.bridge.latLngToJson(visibleRegion.nearRight));

            String respJSON = response.toString();
            task.bridge.respond(task.messageID, null, respJSON);
        } catch (Exception ex) {
            task.bridge.respond(task.messageID, ex, null);
        }
    }
}
