/*
 * Reads and writes app-wide settings in the "app_settings" shared preferences through one shared
 * instance, fetching the preferences object on every call. Writes use apply, so they reach disk
 * asynchronously, though later reads in the process already see them. Offices come from a string
 * resource instead, and isLoggedIn asks ProfileManager.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Office;

import java.util.ArrayList;

/** App-wide settings, kept in the app's shared preferences. */
public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public String getLanguage() {
        return prefs().getString("language", null);
    }

    public void setLanguage(String language) {
        prefs().edit().putString("language", language).apply();
    }

    public void setCountry(String country) {
        prefs().edit().putString("country", country).apply();
    }

    public void setServerUrl(String url) {
        prefs().edit().putString("server_url", url).apply();
    }

    /** The offices the app serves, from the offices array ("name|image" each). */
    public ArrayList<Office> getOffices() {
        ArrayList<Office> offices = new ArrayList<>();
        for (String entry : AppContext.getContext().getResources().getStringArray(R.array.offices)) {
            // The pipe is escaped because split takes a regex; each entry needs both a name and an
            // image part, since parts[1] is read.
            String[] parts = entry.split("\\|");
            offices.add(new Office(parts[0], parts[1]));
        }
        return offices;
    }

    public String getOffice() {
        return prefs().getString("office", null);
    }

    public void setOffice(Office office) {
        // Only the office's name is stored, and getOffice returns that name rather than an Office.
        prefs().edit().putString("office", office.getName()).apply();
    }

    /** Whether a profile is signed in (an active profile exists). */
    public boolean isLoggedIn() {
        // True when at least one profile exists.
        return ProfileManager.getInstance().getProfiles().size() > 0;
    }

    /** Whether recordings may capture sound (video recorder). */
    public boolean isAudioEnabled() {
        // Defaults to true when never set; isLocked instead defaults to false.
        return prefs().getBoolean("audio_enabled", true);
    }

    /** Whether the lock screen is engaged. */
    public boolean isLocked() {
        return prefs().getBoolean("locked", false);
    }

    public void setLocked(boolean locked) {
        prefs().edit().putBoolean("locked", locked).apply();
    }
}
