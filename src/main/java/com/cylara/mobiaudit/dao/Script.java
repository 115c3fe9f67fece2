package com.cylara.mobiaudit.dao;

import android.text.Html;

/** A survey script of a sample point. */
public class Script {
    public String name;

    public String getNameUnescaped() {
        return Html.fromHtml(name).toString();
    }
}
