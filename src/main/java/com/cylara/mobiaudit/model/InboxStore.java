/*
 * Reads each profile's inbox from its JSON file on first request and caches it by profile id. It
 * links the inbox's surveys to ProfileManager's profile objects and writes the whole inbox back on
 * save. It also reads, writes and deletes the positions recorded per survey in a separate
 * geolocations.json, and joins them per profile across that profile's surveys. The methods that
 * touch the cache are synchronized; the position methods only touch files.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.persistence.StorageException;
import u3.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/** The profiles' inboxes, kept as the server's JSON in inbox/&lt;profile id&gt;.json. */
public class InboxStore {
    private static final InboxStore INSTANCE = new InboxStore();

    /**
     * Holds the inboxes read so far, by profile id. getInbox fills it and reload empties it, so
     * after a reload the next getInbox reads the file again.
     */
    private final HashMap<String, Inbox> inboxes = new HashMap<>();

    public static InboxStore getInstance() {
        return INSTANCE;
    }

    private static File file(String profileId) {
        File dir = new File(AppContext.getContext().getFilesDir(), "inbox");
        // The directory is created on every lookup, so a first save finds it present.
        dir.mkdirs();
        return new File(dir, profileId + ".json");
    }

    /** Forgets the inboxes read so far; the app does so at its start. */
    public synchronized void reload() {
        inboxes.clear();
    }

    /** The inbox of a profile; an empty one until its first sync. */
    public synchronized Inbox getInbox(String profileId) {
        if (!inboxes.containsKey(profileId)) {
            String json = FileStorage.readText(file(profileId).getPath());
            // A missing file yields an empty Inbox, which is cached like a read one, so later
            // calls do not try the file again.
            Inbox inbox = json == null ? new Inbox() : new Gson().fromJson(json, Inbox.class);
            Profile profile = ProfileManager.getInstance().getProfile(profileId);
            // An id unknown to ProfileManager leaves the surveys without a profile; saveInbox sets
            // it later if the profile exists by then.
            if (profile != null) {
                for (Survey s : inbox.getSurveys()) {
                    s.setProfile(profile);
                }
            }
            inboxes.put(profileId, inbox);
        }
        return inboxes.get(profileId);
    }

    /** Writes a profile's inbox back to its file; surveys new to it get the profile. */
    public synchronized void saveInbox(String profileId) {
        // This goes through getInbox, so saving an inbox that was never read first loads it from
        // its file and then writes it back.
        Inbox inbox = getInbox(profileId);
        Profile profile = ProfileManager.getInstance().getProfile(profileId);
        for (Survey s : inbox.getSurveys()) {
            if (s.getProfile() == null) {
                s.setProfile(profile);
            }
        }
        // The whole inbox is written to the file each time. An IOException becomes an unchecked
        // StorageException.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file(profileId)), StandardCharsets.UTF_8)) {
            new Gson().toJson(inbox, w);
        } catch (IOException e) {
            throw new StorageException("The inbox could not be saved", e);
        }
    }

    private static File geoFile(String profileId, String surveyId) {
        return FileStorage.getFile(true, profileId + "/" + surveyId + "/geolocations.json");
    }

    /** The positions the survey page recorded for a survey. */
    public ArrayList<GeoLocation> getGeoLocations(String profileId, String surveyId) {
        String json = FileStorage.readText(geoFile(profileId, surveyId).getPath());
        ArrayList<GeoLocation> list = json == null ? null
                : new Gson().fromJson(json, new TypeToken<ArrayList<GeoLocation>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    /** The positions recorded for all surveys of a profile. */
    public ArrayList<GeoLocation> getProfileGeoLocations(String profileId) {
        ArrayList<GeoLocation> all = new ArrayList<>();
        for (Survey s : getInbox(profileId).getSurveys()) {
            // Positions are joined in the inbox's survey order; surveys with no file add nothing.
            all.addAll(getGeoLocations(profileId, s.getId()));
        }
        return all;
    }

    public void setGeoLocations(String profileId, String surveyId, ArrayList<GeoLocation> locations) {
        FileStorage.writeText(geoFile(profileId, surveyId).getPath(), new Gson().toJson(locations), false);
    }

    /** Forgets what the page recorded for a survey once it was posted. */
    public void clearSurveyData(String profileId, String surveyId) {
        geoFile(profileId, surveyId).delete();
    }
}
