package nativemap;

import N0.f_2;

import com.google.android.gms.maps.model.CameraPosition;

import v1.o_2;
import v1.r_2;

class GetCameraRunnable implements Runnable {
    final GetCameraTask task;

    GetCameraRunnable(GetCameraTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            CameraPosition camera = task.bridge.map.d();
            f_2 visibleRegion = task.bridge.map.f().a();

            o_2 response = new o_2();
            response.i("target", task.bridge.latLngToJson(camera.a));

            response.i("zoom", new r_2(camera.b));
            response.i("bearing", new r_2(camera.e));
            response.i("tilt", new r_2(camera.d));

            o_2 visibleRegionJSON = new o_2();
            response.i("visibleRegion", visibleRegionJSON);

            visibleRegionJSON.i("farLeft", task.bridge.latLngToJson(visibleRegion.d));
            visibleRegionJSON.i("farRight", task.bridge.latLngToJson(visibleRegion.e));
            visibleRegionJSON.i("nearLeft", task.bridge.latLngToJson(visibleRegion.a));
            visibleRegionJSON.i("nearRight", task.bridge.latLngToJson(visibleRegion.b));

            String respJSON = response.toString();
            task.bridge.respond(task.messageID, null, respJSON);
        } catch (Exception ex) {
            task.bridge.respond(task.messageID, ex, null);
        }
    }
}
