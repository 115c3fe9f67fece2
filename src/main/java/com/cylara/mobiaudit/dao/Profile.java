/*
 * Holds a profile's credentials, flags and per-profile secrets, mostly behind plain accessors. A
 * few members compute: random database keys are made on demand, and the resource key is saved
 * through ProfileManager when it is first made. The cookie store is created lazily under the
 * object's lock. The display strings and contact getters read this profile's inbox from
 * InboxStore, so they need setId to have been called and an inbox to exist for that id.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;

import java.net.CookieManager;
import java.net.CookieStore;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A user account on a survey server. Profiles are kept by ProfileManager; only active ones take
 * part in the inbox and sync.
 */
public class Profile {

    /** Why a profile was locked: too many wrong passwords on the lock screen, or the server refused it. */
    public enum LockReason {
        FAILED_ATTEMPTS, AUTHENTICATION_FAILURE
    }

    private String id;
    private String username;
    private String password;
    private String url;
    /**
     * New profiles start active unless the four-argument constructor says otherwise.
     */
    private boolean active = true;
    private boolean locked;
    private LockReason lockReason;
    private String geoTrackingDBPassword;
    private boolean geoTrackingIsStoped;
    private boolean mobalyticsDemo;
    /** Surveys the user dropped from the inbox, for the next sync to tell the server. */
    private ArrayList<String> discarded = new ArrayList<>();
    private String gcmRegistrationId;
    private String dbPassResources;
    private boolean encryptedFileFormatV2;
    private boolean oauth;
    private boolean maj;
    private boolean majLoggedOut;
    /** Until the first sync of this run; the inbox language is taken then. */
    public transient boolean isFirstSync = true;
    /**
     * Transient, so the cookies are not stored with the profile, and a reloaded profile starts
     * with an empty store.
     */
    private transient CookieStore cookies;

    public Profile(String username, String password, String url) {
        this.username = username;
        this.password = password;
        this.url = url;
    }

    public Profile(String username, String password, String url, boolean active) {
        this(username, password, url);
        this.active = active;
    }

    public String getId() {
        return id;
    }

    /** An edit: new credentials and server, the rest of the profile kept. */
    public void setCredentials(String username, String password, String url) {
        // id, lock state, keys, the discarded list and the cookie store all stay as they were.
        this.username = username;
        this.password = password;
        this.url = url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    /** The server URL without its scheme, for lists. */
    public String getUrlShort() {
        return url == null ? "" : url.replaceFirst("^https?://", "");
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public LockReason getLockReason() {
        return lockReason;
    }

    public void setLockReason(LockReason lockReason) {
        this.lockReason = lockReason;
    }

    public String getGeoTrackingDBPassword() {
        return geoTrackingDBPassword;
    }

    public void setGeoTrackingDBPassword(String password) {
        this.geoTrackingDBPassword = password;
    }

    /** Gives the tracking database a random password of its own. */
    public void initGeoTrackingDBPassword() {
        // Each call overwrites any earlier password with a new random UUID string.
        geoTrackingDBPassword = UUID.randomUUID().toString();
    }

    public boolean isGeoTrackingIsStoped() {
        return geoTrackingIsStoped;
    }

    public void setGeoTrackingIsStoped(boolean stopped) {
        this.geoTrackingIsStoped = stopped;
    }

    public void discardedAdd(String surveyId) {
        // Duplicates are not checked: adding the same id twice keeps two entries, and
        // discardedRemove drops only the first of them.
        discarded.add(surveyId);
    }

    public void discardedRemove(String surveyId) {
        discarded.remove(surveyId);
    }

    public ArrayList<String> getDiscardedSurvey() {
        // Returns the profile's own list, so changes the caller makes to it change the profile.
        return discarded;
    }

    public String getGCMRegistrationId() {
        return gcmRegistrationId;
    }

    public void setGCMRegistrationId(String id) {
        this.gcmRegistrationId = id;
    }

    /** The key of the profile's resource and dataset databases, made on first use. */
    public String getDbPassResources() {
        // Only the first call creates the key, a random UUID, and it asks ProfileManager to save
        // before returning; later calls return the same key.
        if (dbPassResources == null) {
            dbPassResources = UUID.randomUUID().toString();
            ProfileManager.getInstance().save();
        }
        return dbPassResources;
    }

    public boolean isEncrytedFileFormatV2() {
        return encryptedFileFormatV2;
    }

    /** A profile whose inbox comes from the query API with an OAuth token. */
    public boolean isOAuth() {
        return oauth;
    }

    /** A profile of an account that lists its profiles (account data instead of an inbox). */
    public boolean isMAJ() {
        return maj;
    }

    public boolean isMAJLogedOut() {
        return majLoggedOut;
    }

    /** The session cookies the server set for this profile. */
    public synchronized CookieStore getCookieStore() {
        if (cookies == null) {
            // The store belongs to a new CookieManager; only the store is kept and the manager is
            // dropped.
            cookies = new CookieManager().getCookieStore();
        }
        return cookies;
    }

    /** The profile in sync progress: user and server (HTML). */
    public String getProfileStringSync() {
        return username + " @ " + getUrlShort();
    }

    /** The profile in a sync error list (HTML). */
    public String getProfileStringSyncError() {
        return "<b>" + getProfileStringInbox() + "</b>";
    }

    private InboxDetails details() {
        // Relies on InboxStore returning an inbox for this id. Missing details give an empty
        // InboxDetails, whose fields are all null.
        InboxDetails details = InboxStore.getInstance().getInbox(id).getInboxDetails();
        return details == null ? new InboxDetails() : details;
    }

    /** The company of this profile's inbox (HTML), or the user and server when it has none. */
    public String getProfileStringInbox() {
        String company = details().company;
        return company != null ? company : username + " @ " + getUrlShort();
    }

    public String getMspPhone() {
        // Null when the inbox has no details or no phone.
        return details().mspPhone;
    }

    public String getMspEmail() {
        return details().mspEmail;
    }

    public void setMobalyticsDemo(boolean demo) {
        this.mobalyticsDemo = demo;
    }
}
