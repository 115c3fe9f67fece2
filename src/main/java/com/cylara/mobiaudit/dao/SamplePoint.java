package com.cylara.mobiaudit.dao;

import android.text.Html;

/** A sample point (a location) of a project. */
public class SamplePoint {
    public String locId;
    public String location;

    public String getLocID() {
        return locId;
    }

    public String getLocationUnescaped() {
        return Html.fromHtml(location).toString();
    }
}
