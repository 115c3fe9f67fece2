/*
 * Reads and writes the whole profile list as one JSON array in profiles.json in the app's files
 * directory. ProfileManager owns the list in memory and calls load and save.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.dao.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import u3.FileStorage;

/** Keeps the profiles as JSON in the app's private files. */
public class ProfileStore {
    private static final String FILE_NAME = "profiles.json";
    private static final ProfileStore INSTANCE = new ProfileStore();

    public static ProfileStore getInstance() {
        return INSTANCE;
    }

    /** A saved profile by id, as the app has it now. */
    public Profile getProfile(String id) {
        // Asks ProfileManager's in-memory list, not the file, so changes not yet saved show here.
        return ProfileManager.getInstance().getProfile(id);
    }

    private File file() {
        return new File(AppContext.getContext().getFilesDir(), FILE_NAME);
    }

    public ArrayList<Profile> load() {
        String json = FileStorage.readText(file().getPath());
        ArrayList<Profile> list = json == null ? null : new Gson().fromJson(json, new TypeToken<ArrayList<Profile>>() {}.getType());
        // A missing file and a JSON null both give an empty list.
        return list == null ? new ArrayList<>() : list;
    }

    public void save(ArrayList<Profile> profiles) {
        // The file is overwritten with the full list each time. An IOException becomes an
        // unchecked IllegalStateException.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file()), StandardCharsets.UTF_8)) {
            new Gson().toJson(profiles, w);
        } catch (IOException e) {
            throw new IllegalStateException("Profiles could not be saved", e);
        }
    }
}
