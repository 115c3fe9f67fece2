/*
 * Pairs a display name with a server URL; toString returns just the name, so a list that shows
 * items by their string shows names, and the empty constructor leaves both fields null.
 */
package com.cylara.mobiaudit.dao;

/** A named server URL offered when adding a profile; the prompt row has no URL. */
public class URLListItem {
    private String name;
    private String url;

    public URLListItem() {
    }

    public URLListItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return name;
    }
}
