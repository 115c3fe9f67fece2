package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/** The profiles' inboxes, kept as the server's JSON in inbox/&lt;profile id&gt;.json. */
public class InboxStore {
    private static final InboxStore INSTANCE = new InboxStore();

    private final HashMap<String, Inbox> inboxes = new HashMap<>();

    public static InboxStore getInstance() {
        return INSTANCE;
    }

    private static File file(String profileId) {
        File dir = new File(AppContext.getContext().getFilesDir(), "inbox");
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
            Inbox inbox = new Inbox();
            File f = file(profileId);
            if (f.exists()) {
                try {
                    inbox = new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Inbox.class);
                } catch (IOException e) {
                    inbox = new Inbox();
                }
            }
            Profile profile = ProfileManager.getInstance().getProfile(profileId);
            if (profile != null) {
                for (Survey s : inbox.getSurveys()) {
                    s.setProfile(profile);
                }
            }
            inboxes.put(profileId, inbox);
        }
        return inboxes.get(profileId);
    }

    /** Writes a profile's inbox back to its file. */
    public synchronized void saveInbox(String profileId) {
        Inbox inbox = getInbox(profileId);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file(profileId)), StandardCharsets.UTF_8)) {
            new Gson().toJson(inbox, w);
        } catch (IOException e) {
            throw new IllegalStateException("The inbox could not be saved", e);
        }
    }
}
