/*
 * Has setters only: an inbox and its positions are stored together, and nothing here reads or
 * combines them.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;

/** A profile's inbox as the survey page reads it, with the recorded positions. */
public class InboxFile {
    private Inbox inboxJSONLocal;
    private ArrayList<GeoLocation> geoLocations;

    public void setInboxJSONLocal(Inbox inbox) {
        this.inboxJSONLocal = inbox;
    }

    public void setGeoLocations(ArrayList<GeoLocation> geoLocations) {
        this.geoLocations = geoLocations;
    }
}
