package com.cylara.mobiaudit;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.LruCache;

import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;

import app.sync.AppState;
import auth.AuthRepository;
import location.LocationTracker;

/**
 * The application: app-wide state, the app lock's activity clock and the location tracker. The
 * screens note user activity through noteUserActivity; while an active profile exists, the main
 * screen locks the app at a fresh start and when no activity was noted for LOCK_AFTER_MS.
 */
public class AppContext extends Application {
    static final long LOCK_AFTER_MS = 5 * 60 * 1000L;

    private static AppContext instance;
    private static boolean tourMode;
    /** Time of the last noted activity; -1 before any, so a fresh start locks. */
    private static long lastActivity = -1;

    public static LruCache<String, Bitmap> imageCache = new LruCache<>(32);
    /** The screen size, for the size of downloaded images. */
    public static int displayWidth;
    public static int displayHeight;
    /** Push messages can be had (the messaging service is set up). */
    public static boolean pushEnabled = true;
    /** The answer to a version conflict, as the waiting sync reads it (R.id.conflict_*). */
    private static Integer conflictChoice;
    private final AuthRepository authRepository = new AuthRepository();

    public LocationTracker locationTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        lastActivity = -1;
        tourMode = false;
        locationTracker = new LocationTracker(this);
        displayWidth = getResources().getDisplayMetrics().widthPixels;
        displayHeight = getResources().getDisplayMetrics().heightPixels;
        ProfileManager.getInstance().load();
        InboxStore.getInstance().reload();
        AppState.getInstance().setRunningTask(null);
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    private static PackageInfo packageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static String getUserAgent() {
        return "MobiAudit/" + getVersionName() + " Android";
    }

    /** This installation's id. */
    public String getApplicationUid() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The app's private files, ending in "/". */
    public static String getFilesPath() {
        return instance.getFilesDir().getPath() + "/";
    }

    /** The address under which LocalFileContentProvider serves the app's files to the survey page. */
    public static String getContentProviderUrl() {
        return "content://" + instance.getPackageName() + ".files";
    }

    /** Survey files are kept as plain files. */
    public boolean usesEncryptedFiles() {
        return false;
    }

    /** The opportunity whose summary is shown. */
    public static com.cylara.mobiaudit.opportunities.dao.MailboxRow currentOpportunity;

    /** Debug builds let the survey page be inspected. */
    public static boolean isWebDebuggingEnabled() {
        return (instance.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The app language follows each sync's inbox. */
    public static boolean isLanguageLocked() {
        return false;
    }

    /** Texts are looked up in the current language on every use; nothing to reload. */
    public void reloadLanguage() {
    }

    public AuthRepository getAuthRepository() {
        return authRepository;
    }

    public static void setConflictChoice(Integer choice) {
        conflictChoice = choice;
    }

    public static Integer getConflictChoice() {
        return conflictChoice;
    }

    /** The conflict dialog's choice (its radio ids) for the waiting sync: local, server, or skip. */
    public static void setVersionConflictChoice(int radioId) {
        if (radioId == R.id.rb_keep_local) {
            setConflictChoice(R.id.conflict_android);
        } else if (radioId == R.id.rb_keep_remote) {
            setConflictChoice(R.id.conflict_server);
        } else {
            setConflictChoice(radioId);
        }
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

    /** Notes user activity; a session that ran out stays so until the lock screen is passed. */
    public static void noteUserActivity() {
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

}
