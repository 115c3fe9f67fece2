/*
 * Public id, name and value fields. Only getId and setValue wrap them; callers read name and value
 * directly.
 */
package com.cylara.mobiaudit.dao;

/** A named value the server attaches to a survey. */
public class CustomProperty {
    public String id;
    public String name;
    public String value;

    public String getId() {
        return id;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
