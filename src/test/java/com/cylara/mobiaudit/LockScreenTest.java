/*
 * Drives the lock screen under Robolectric against SurveyServer, with one profile, p1, registered
 * before each test and an office set. Tests either start LockScreen directly and type a password,
 * or start a screen that launches it and then feed a result code back. The main screen is shown to
 * clear the lock on 12, open ProfileAddFragment on 14 and finish on 15. AppSettings and
 * ProfileManager are singletons, so lock flags, failure counts and profiles carry over from one
 * screen to the next within a test.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.ProfileManager;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.profile.ProfileAddFragment;
import stubserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }

    /**
     * Kept so tests can check which requests reached the server through its requests list.
     */
    private SurveyServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        // Without an office MobiAudit starts OfficeChooser and finishes, as MainScreenTest shows,
        // so every test here sets one first.
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        Profile p = new Profile("anna", "secret", "https://demo.audithost.example");
        p.setId("p1");
        ProfileManager.getInstance().addProfile(p);
    }

    /**
     * inSurvey travels as EXTRA_KEY_IN_SURVEY, which the last test shows disables changing user
     * and the options menu.
     */
    private LockScreen lockScreen(boolean inSurvey) {
        return AppTestSupport.start(LockScreen.class, new Intent().putExtra("EXTRA_KEY_IN_SURVEY", inSurvey));
    }

    /**
     * Only the password field is filled; the username field keeps what the screen put there
     * itself.
     */
    private static void unlockWith(LockScreen s, String password) {
        ((EditText) s.findViewById(R.id.edit_text_password)).setText(password);
        s.findViewById(R.id.button_unlock).performClick();
    }

    /**
     * The first idle lets the dialog fragment commit so findFragmentByTag can find it, and the
     * second runs whatever the positive button starts; an unknown tag leaves d null and the test
     * fails on it.
     */
    private static void confirm(LockScreen s, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) s.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenLocksAtStartAndActsOnTheResults() {
        // MobiAudit starts LockScreen as soon as it launches and marks the app locked before any
        // result has come back.
        MobiAudit main = AppTestSupport.start(MobiAudit.class);
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());
        assertTrue(AppSettings.getInstance().isLocked());

        // One request intent can take several results in turn, so the three codes are tried on the
        // same main screen; 14 needs an idle to commit the fragment swap.
        shadowOf(main).receiveResult(lock, 12, null);
        assertFalse(AppSettings.getInstance().isLocked());
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(lock, 14, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof ProfileAddFragment);
        shadowOf(main).receiveResult(lock, 15, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void rightPasswordUnlocksAndTenWrongOnesLockTheProfile() {
        LockScreen s = lockScreen(false);
        assertEquals("anna", ((EditText) s.findViewById(R.id.edit_text_username)).getText().toString());
        // Five failures here and four in a reopened screen make nine, which leaves the profile
        // unlocked; the tenth locks it with FAILED_ATTEMPTS and shows the locked notice.
        for (int i = 0; i < 5; i++) {
            unlockWith(s, "nope");
        }
        // the count goes on in a reopened lock screen
        s = lockScreen(false);
        for (int i = 0; i < 4; i++) {
            unlockWith(s, "nope");
        }
        assertFalse(ProfileManager.getInstance().getProfile("p1").isLocked());
        unlockWith(s, "nope");
        Profile p = ProfileManager.getInstance().getProfile("p1");
        assertTrue(p.isLocked());
        assertEquals(Profile.LockReason.FAILED_ATTEMPTS, p.getLockReason());
        assertEquals(View.VISIBLE, s.findViewById(R.id.text_view_profile_locked).getVisibility());

        LockScreen fresh = lockScreen(false);
        // The lock flag is cleared after the screen opens, so the right password alone returns 12
        // and finishes the screen.
        p.setLocked(false);
        unlockWith(fresh, "secret");
        assertEquals(12, shadowOf(fresh).getResultCode());
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void lockedProfileUnlocksOnlineOnly() throws Exception {
        Profile p = ProfileManager.getInstance().getProfile("p1");
        p.setLocked(true);
        p.setLockReason(Profile.LockReason.FAILED_ATTEMPTS);
        // Saved locked so the new lock screen reads a locked profile; the right password then
        // needs the GetInbox request, which runs in the background, hence idleUntil.
        ProfileManager.getInstance().save();
        LockScreen s = lockScreen(false);

        unlockWith(s, "secret");
        idleUntil(s::isFinishing);
        assertEquals(12, shadowOf(s).getResultCode());
        assertTrue(server.requests.contains("POST /mobiaudit/GetInbox.asp"));
        assertFalse(ProfileManager.getInstance().getProfile("p1").isLocked());
    }

    @Test
    public void changeUserChecksTheConnectionThenRemovesTheProfile() throws Exception {
        LockScreen s = lockScreen(false);
        // Confirming the CONFIRM CHANGE USER dialog makes the screen fetch a manifest from the
        // server before it removes p1 and returns 14.
        s.findViewById(R.id.button_change_user).performClick();
        confirm(s, "CONFIRM CHANGE USER");
        idleUntil(s::isFinishing);
        assertEquals(14, shadowOf(s).getResultCode());
        assertTrue(server.requests.contains("GET /app/SkipsAndTriggers2Execute_manifest.js"));
        assertNull(ProfileManager.getInstance().getProfile("p1"));
    }

    @Test
    public void textBoxLocksWhenDueAndTheInSurveyUnlockEndsTheLock() {
        com.cylara.mobiaudit.survey.TextBoxActivity box = AppTestSupport.start(com.cylara.mobiaudit.survey.TextBoxActivity.class,
                new Intent().putExtra("EXTRAKEY_VALUE", "").putExtra("EXTRAKEY_TITLE", "Comment"));
        // Starting TextBoxActivity makes it start LockScreen with the in-survey flag set; result
        // 12 then clears both the app lock and the lock-due flag.
        Intent lock = shadowOf(box).getNextStartedActivity();
        assertTrue(lock.getBooleanExtra("EXTRA_KEY_IN_SURVEY", false));
        shadowOf(box).receiveResult(lock, 12, null);
        assertFalse(AppSettings.getInstance().isLocked());
        assertFalse(AppContext.getInstance().isLockDue());
    }

    @Test
    public void inSurveyTheUserCannotBeChanged() {
        LockScreen s = lockScreen(true);
        assertFalse(s.findViewById(R.id.button_change_user).isEnabled());
        assertEquals(View.VISIBLE, s.findViewById(R.id.textview_lock_screen_tip).getVisibility());
        // In a survey the options menu is refused outright: onCreateOptionsMenu returns false.
        assertFalse(s.onCreateOptionsMenu(null));
    }
}
