/*
 * Models one sample point of a project by its location id and its HTML-escaped location text,
 * which getLocationUnescaped decodes (for example "&amp;" becomes "&").
 */
package com.cylara.mobiaudit.dao;

import android.text.Html;

import java.util.ArrayList;

/** A sample point (a location) of a project, with the scripts surveyed there. */
public class SamplePoint {
    public String locId;
    public String location;
    public ArrayList<Script> scripts = new ArrayList<>();

    public String getLocID() {
        return locId;
    }

    public String getLocationUnescaped() {
        return Html.fromHtml(location).toString();
    }
}
