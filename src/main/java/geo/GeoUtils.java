/*
 * Computes great-circle distances in miles with the haversine formula, for map points or for
 * platform locations.
 */
package geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/** Distances between points on the earth, in miles. */
public final class GeoUtils {
    private static final double EARTH_RADIUS_MILES = 3958.8;

    private GeoUtils() {}

    /** The great-circle distance; a missing point is infinitely far. */
    public static double getDistance(LatLng a, LatLng b) {
        if (a == null || b == null) {
            return Double.POSITIVE_INFINITY;
        }
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        // h is the haversine of the central angle, and atan2 turns it back into the angle.
        // Example: points one degree of latitude apart give about 0.01745 rad, and 0.01745 ×
        // 3958.8 ≈ 69.1 miles.
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Converts both locations to LatLng so the same formula applies; altitude is ignored.
     */
    public static double getLocationDistance(Location a, Location b) {
        return getDistance(new LatLng(a.getLatitude(), a.getLongitude()), new LatLng(b.getLatitude(), b.getLongitude()));
    }
}
