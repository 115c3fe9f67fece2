/*
 * Converts EXIF GPS text of the form "d/1,m/1,s/100" to decimal degrees. Each comma-separated part
 * is read as a rational, and the hemisphere sign is left to the caller.
 */
package com.cylara.mobiaudit.survey;

/** EXIF GPS positions: "degrees/1,minutes/1,seconds/100" rationals. */
public final class ExifGpsCoordinate {
    private ExifGpsCoordinate() {}

    /** The coordinate in decimal degrees (without sign; the reference gives it). */
    public static double toDegrees(String rationals) {
        String[] parts = rationals.split(",");
        // Minutes and seconds are optional. "51/1,30/1,3600/100" gives 51 + 30/60 + 36/3600 =
        // 51.51.
        double degrees = rational(parts[0]);
        double minutes = parts.length > 1 ? rational(parts[1]) : 0;
        double seconds = parts.length > 2 ? rational(parts[2]) : 0;
        return degrees + minutes / 60 + seconds / 3600;
    }

    private static double rational(String r) {
        String[] nd = r.trim().split("/");
        // A part without "/" is taken as a whole number; a zero denominator yields infinity or NaN
        // rather than an exception.
        return Double.parseDouble(nd[0]) / (nd.length > 1 ? Double.parseDouble(nd[1]) : 1);
    }
}
