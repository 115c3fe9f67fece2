/*
 * Plain value holder for the page's location answer, filled through setters. setLocation copies
 * latitude, longitude and accuracy from an Android Location.
 */
package com.cylara.mobiaudit.survey;

import android.location.Location;

/** The page's answer to where the user is: a status, the position and the distance to the site in miles. */
public class LocationWithDistance {
    private int status;
    private double latitude;
    private double longitude;
    private double accuracy;
    private double distance;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // getAccuracy returns a float in metres, which is widened to double.
        accuracy = location.getAccuracy();
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
