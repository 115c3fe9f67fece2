package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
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

    /** The inbox of a profile, or null when it has none yet. */
    public synchronized Inbox getInbox(String profileId) {
        if (!inboxes.containsKey(profileId)) {
            Inbox inbox = null;
            File f = file(profileId);
            if (f.exists()) {
                try {
                    inbox = new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Inbox.class);
                } catch (IOException e) {
                    inbox = null;
                }
            }
            Profile profile = ProfileManager.getInstance().getProfile(profileId);
            if (inbox != null && profile != null) {
                for (Survey s : inbox.getSurveys()) {
                    s.setProfile(profile);
                }
            }
            inboxes.put(profileId, inbox);
        }
        return inboxes.get(profileId);
    }
}
