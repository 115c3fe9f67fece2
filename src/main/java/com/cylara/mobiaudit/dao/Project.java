package com.cylara.mobiaudit.dao;

import android.text.Html;

/** A project of the drill-down inbox. */
public class Project {
    public String name;

    public String getNameUnescaped() {
        return Html.fromHtml(name).toString();
    }
}
