/*
 * Models one project of the drill-down inbox as public fields filled from server data; its
 * HTML-escaped name is decoded on demand, and its sample points hold the scripts.
 */
package com.cylara.mobiaudit.dao;

import android.text.Html;

import java.util.ArrayList;

/** A project of a drill-down inbox: its sample points, each with its scripts. */
public class Project {
    public String name;
    public boolean closed;
    public ArrayList<SamplePoint> points = new ArrayList<>();

    public String getNameUnescaped() {
        return Html.fromHtml(name).toString();
    }

    /** The number of sample points. */
    public int getSamplePoints() {
        return points.size();
    }

    public boolean isClosed() {
        return closed;
    }
}
