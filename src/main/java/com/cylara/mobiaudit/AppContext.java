package com.cylara.mobiaudit;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.LruCache;

import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;

import location.LocationTracker;

/**
 * The application: app-wide state, the app lock's activity clock and the location tracker. The
 * screens note user activity through the hooks below; while an active profile exists, the main
 * screen locks the app at a fresh start and when no activity was noted for LOCK_AFTER_MS.
 */
public class AppContext extends Application {
    static final long LOCK_AFTER_MS = 5 * 60 * 1000L;

    private static AppContext instance;
    private static boolean tourMode;
    /** Time of the last noted activity; -1 before any, so a fresh start locks. */
    private static long lastActivity = -1;

    public static LruCache<String, Bitmap> imageCache = new LruCache<>(32);

    public LocationTracker locationTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        lastActivity = -1;
        tourMode = false;
        locationTracker = new LocationTracker(this);
        ProfileManager.getInstance().load();
        InboxStore.getInstance().reload();
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /** The folder of the app's data below the storage root, ending in "/". */
    public static String getDataFolder() {
        return "data/";
    }

    public static boolean isTourMode() {
        return tourMode;
    }

    public static void setTourMode(boolean on) {
        tourMode = on;
    }

    /** The tour is a read-only look at the app. */
    public static boolean isReadOnly() {
        return tourMode;
    }

    /** Notes user activity; a session that ran out stays so until the lock screen is passed. */
    public static void onActivityPaused() {
        if (!instance.isLockDue()) {
            lastActivity = SystemClock.elapsedRealtime();
        }
    }

    /** The lock screen was passed: a new session starts. */
    public static void onUnlocked() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    public boolean isLockDue() {
        return ProfileManager.getInstance().getProfiles().size() > 0
                && (lastActivity < 0 || SystemClock.elapsedRealtime() - lastActivity > LOCK_AFTER_MS);
    }

    public void refresh() {
        onActivityPaused();
    }

    public void init() {
        refresh();
    }

    public void refreshState() {
        refresh();
    }

    public void onScreenOpened() {
        refresh();
    }

    public void ensureReady() {
        refresh();
    }

    public void onDialogCreated() {
        refresh();
    }
}
