/*
 * Holds all profiles in memory in insertion order. They are loaded once from ProfileStore and
 * written back through it after every change, and each save then calls refreshList on every
 * listener while the instance lock is held. getProfiles and getCurrentProfile see only active
 * profiles, while getCount and getProfileAt index the full list.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Profile;

import app.auth.AuthResponse;
import app.auth.ProfileEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** All profiles, in the order they were added, saved through ProfileStore on every change. */
public class ProfileManager {

    /** Told when the profiles change; may be called off the UI thread. */
    public interface ProfileListener {
        void refreshList();
    }

    /**
     * Created on the first getInstance call; load must still be called to read the saved profiles.
     */
    private static ProfileManager instance;

    private final ProfileStore store = ProfileStore.getInstance();
    private AuthResponse.Account account;
    /**
     * The list is copy-on-write, so a listener may add or remove listeners while save is
     * iterating.
     */
    private final List<ProfileListener> listeners = new CopyOnWriteArrayList<>();
    private ArrayList<Profile> profiles = new ArrayList<>();

    public static synchronized ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    /** Reads the saved profiles; the app does so at its start. */
    public synchronized void load() {
        profiles = store.load();
    }

    public synchronized void save() {
        store.save(profiles);
        for (ProfileListener l : listeners) {
            l.refreshList();
        }
    }

    public void addListener(ProfileListener listener) {
        // Adding the same listener twice has no effect, so it is called once per save.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ProfileListener listener) {
        listeners.remove(listener);
    }

    /** The active profiles. */
    public synchronized ArrayList<Profile> getProfiles() {
        ArrayList<Profile> active = new ArrayList<>();
        for (Profile p : profiles) {
            if (p.getActive()) {
                active.add(p);
            }
        }
        // Returns a new list on each call, so changing it does not change the profiles.
        return active;
    }

    /** The number of all profiles, active or not. */
    public synchronized int getCount() {
        return profiles.size();
    }

    /**
     * Indexes all profiles, active or not, to match getCount rather than getProfiles.
     */
    public synchronized Profile getProfileAt(int index) {
        return profiles.get(index);
    }

    public synchronized Profile getProfile(String id) {
        for (Profile p : profiles) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        // Returns null when no profile has this id.
        return null;
    }

    /** The first active profile: the one the lock screen, tracking and sync start with. */
    public Profile getCurrentProfile() {
        ArrayList<Profile> active = getProfiles();
        // With profile A inactive and B and C active, the result is B.
        return active.isEmpty() ? null : active.get(0);
    }

    /** The account that the account data described. */
    public void setAccount(AuthResponse.Account account) {
        this.account = account;
    }

    /** Takes the active state of the profiles the account data lists. */
    public synchronized void setProfileEntries(ArrayList<ProfileEntry> entries) {
        // Entries with unknown ids are skipped, and profiles the entries do not list keep their
        // state. The list is saved even when nothing changed.
        for (ProfileEntry e : entries) {
            Profile p = getProfile(e.id);
            if (p != null) {
                p.setActive(e.active);
            }
        }
        save();
    }

    public synchronized void addProfile(Profile profile) {
        profiles.add(profile);
        save();
    }

    public synchronized void removeProfile(String id) {
        // An unknown id removes nothing but still saves and notifies.
        profiles.remove(getProfile(id));
        save();
    }

    public synchronized void updateProfile(String id, Profile profile) {
        // The profile keeps its position. An unknown id makes indexOf return -1, and set then
        // throws IndexOutOfBoundsException.
        profiles.set(profiles.indexOf(getProfile(id)), profile);
        save();
    }

    /** Changes the credentials and server of a profile, keeping the rest of it. */
    public synchronized void updateProfile(String id, String username, String password, String url) {
        getProfile(id).setCredentials(username, password, url);
        save();
    }
}
