/*
 * All the work happens in the constructor and no state is kept: AppContext decides whether the
 * lock is due, the settings are marked locked before the lock screen starts, and the result
 * returns to the given activity's onActivityResult under REQUEST_LOCK.
 */
package com.cylara.mobiaudit.biometricPromptLockScreen;

import android.app.Activity;
import android.content.Intent;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.model.AppSettings;

/**
 * The app lock inside a survey: when the lock is due, the screen that creates it opens the lock
 * screen in its in-survey form for request 44442 (result 12 unlocked, 14 user changed).
 */
public class BiometricPromptLockScreen {
    public static final int REQUEST_LOCK = 44442;

    public BiometricPromptLockScreen(Activity activity) {
        if (AppContext.getInstance().isLockDue()) {
            AppSettings.getInstance().setLocked(true);
            activity.startActivityForResult(new Intent(activity, LockScreen.class).putExtra("EXTRA_KEY_IN_SURVEY", true),
                    REQUEST_LOCK);
        }
    }
}
