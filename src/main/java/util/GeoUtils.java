/*
 * Measures the distance from a device location to a map point in international miles.
 */
package util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/** Distances on the earth. */
public final class GeoUtils {
    private GeoUtils() {}

    public static double distanceInMiles(Location from, LatLng to) {
        float[] meters = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.latitude, to.longitude, meters);
        // Location.distanceBetween writes meters into the array's first slot. One mile is 1609.344
        // m, so 3218.688 m gives 2.0.
        return meters[0] / 1609.344;
    }
}
