/*
 * Models a script: the survey ids the server lists for it and, in the transient instances list,
 * the Survey objects matched to those ids.
 */
package com.cylara.mobiaudit.dao;

import android.text.Html;

import java.util.ArrayList;

/** A survey script of a sample point; its instances are surveys of the same inbox, by id. */
public class Script {
    public String name;
    public ArrayList<String> surveyIds = new ArrayList<>();
    /** The instances, found in the inbox when the store reads it. */
    public transient ArrayList<Survey> instances = new ArrayList<>();

    public String getNameUnescaped() {
        return Html.fromHtml(name).toString();
    }

    public boolean isWithOneInstanceThatIsNotTemplate() {
        // True only for exactly one instance that is not a template; no instances or several give
        // false.
        return instances.size() == 1 && !instances.get(0).isTemplate();
    }

    public Survey getFirstInstance() {
        return instances.isEmpty() ? null : instances.get(0);
    }
}
