/*
 * Public fields set by the caller. getGeoString joins them into one record that ends in a bar, so
 * several records can be appended one after another.
 */
package com.cylara.mobiaudit.dao;

/** A position the survey page recorded, posted with the survey as text. */
public class GeoLocation {
    public String questionId;
    public double latitude;
    public double longitude;
    public double accuracy;
    public String time;

    /** The position as the survey post expects it: qid;lat;lon;accuracy;time| */
    public String getGeoString() {
        // Doubles print in Java's default form, so latitude 52.5 prints "52.5"; a null questionId
        // or time prints as "null".
        return questionId + ";" + latitude + ";" + longitude + ";" + accuracy + ";" + time + "|";
    }
}
