/*
 * Shows the app's preference screen from R.xml.preferences, using the deprecated
 * PreferenceActivity API with its warning suppressed.
 */
package com.cylara.mobiaudit.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cylara.mobiaudit.R;

/** The settings screen: survey, inbox and opportunity settings. */
public class SettingsActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
