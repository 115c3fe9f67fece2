/*
 * Tests adding, editing, activating and deleting server profiles through the main activity against
 * a stub server. setUp fixes the office and grants the location and notification permissions. Each
 * test then builds MobiAudit itself, after first adding a profile directly when it needs one.
 * Screens are driven through the add form, the edit menu and the profile list. Logins, syncs and
 * service starts are awaited with idleUntil, and outcomes are read from ProfileManager,
 * AppSettings, the stub server's records and the per-profile geo database.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static com.cylara.mobiaudit.AppTestSupport.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import app.inbox.InboxPage;
import app.profile.ProfileAddFragment;
import app.profile.ProfileEditFragment;
import app.profile.ProfileListFragment;
import com.cylara.mobiaudit.tracking.GeoTrackingService;
import stubserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }

    private SurveyServer server;
    private MobiAudit main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        // The office is set before any test builds the activity, so every test starts with the
        // same office.
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Kept out of setUp so tests can add a profile and call onUnlocked before the activity exists.
     */
    private void startMain() {
        main = AppTestSupport.start(MobiAudit.class);
    }

    /**
     * Fills the add form and sends it through the DONE editor action on the URL field; no button
     * is clicked.
     */
    private void submitAddForm(String user, String password, String url) {
        // No profile is saved at this point, so the opened screen holds the add form whose fields
        // are looked up next.
        main.openProfileList();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.profileUsername)).setText(user);
        ((EditText) main.findViewById(R.id.profilePassword)).setText(password);
        EditText urlField = main.findViewById(R.id.profileUrl);
        urlField.setText(url);
        urlField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Adds the profile straight to ProfileManager with no login; the fixed id "p1" is what later
     * lookups use.
     */
    private Profile addAnna() {
        Profile p = new Profile("anna", "secret", "https://demo.audithost.example");
        p.setId("p1");
        ProfileManager.getInstance().addProfile(p);
        return p;
    }

    @Test
    public void addingAProfileLogsInSavesItAndShowsTheInbox() throws Exception {
        startMain();
        main.findViewById(R.id.button_add_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof ProfileAddFragment);
        // A short server entry is accepted here; the check below shows the full https address
        // being stored.
        submitAddForm("anna", "secret", "demo...");
        // Login and save finish asynchronously, so the test waits on the profile count before
        // reading the profile.
        idleUntil(() -> ProfileManager.getInstance().getCount() == 1);

        Profile p = ProfileManager.getInstance().getProfileAt(0);
        assertEquals("https://demo.audithost.example", p.getUrl());
        assertTrue(p.getActive());
        // Saving the first profile sets the language to "en".
        assertEquals("en", AppSettings.getInstance().getLanguage());
        assertTrue(main.currentFragment instanceof InboxPage);
        // After login the inbox has been fetched from the stub server.
        assertTrue(server.requests.contains("POST /mobiaudit/GetInbox.asp"));
        // the first sync uploads the day's activity log
        idleUntil(() -> server.logs.size() == 1);
        // The uploaded log contains a PRF CRT entry.
        assertTrue(server.logs.get(0).contains("PRF CRT"));
    }

    @Test
    public void addedProfileIsGeoTrackedInItsOwnDatabaseUntilTrackingStops() throws Exception {
        // The fix must exist before the activity starts, so that tracking has a position to store.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        startMain();
        submitAddForm("anna", "secret", "https://demo.audithost.example");
        idleUntil(() -> ProfileManager.getInstance().getCount() == 1);
        // Adding the profile started GeoTrackingService; this reads the first service start
        // recorded by the application shadow.
        android.content.Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeoTrackingService.class.getName(), start.getComponent().getClassName());

        // Sends the service through create, one start command and destroy, which leaves rows in
        // the profile's tracking table.
        Robolectric.buildService(GeoTrackingService.class, start).create().startCommand(0, 1).destroy();
        GeoTrackingService.reserveStop();
        java.util.List<String> stopped = new java.util.ArrayList<>();
        // Drains every stopped service, because reserveStop is not the only source of stops and
        // order is not assumed.
        for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(GeoTrackingService.class.getName()));

        // The database name is "geo" plus the profile id, so each profile has its own file; for id
        // p1 that is "geop1".
        String db = RuntimeEnvironment.getApplication().getDatabasePath("geo" + ProfileManager.getInstance().getProfileAt(0).getId()).getPath();
        try (android.database.Cursor c = android.database.sqlite.SQLiteDatabase.openDatabase(db, null, 0)
                .rawQuery("SELECT type, lat, lon FROM tracking ORDER BY rowid", null)) {
            // Exactly two rows in rowid order: an "S" row holding the fix's latitude first, and an
            // "F" row last.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("S", c.getString(0));
            assertEquals(39.78, c.getDouble(1), 1e-9);
            c.moveToLast();
            assertEquals("F", c.getString(0));
        }
    }

    @Test
    public void loginFailuresAreToldApartAndSaveNothing() throws Exception {
        // Each case holds a user name, a password and the dialog message expected; the stub server
        // answers each user differently.
        String[][] cases = {
            {"anna", "wrong", "Wrong user name or password."},
            {"bert", "secret", "Your account is blocked. Please contact your coordinator."},
            {"carl", "secret", "You must change your password on the web site before you can log in."},
        };
        startMain();
        for (String[] c : cases) {
            // Without a reset, the previous case's dialog would satisfy the next wait at once.
            ShadowDialog.reset();
            submitAddForm(c[0], c[1], "https://demo.audithost.example");
            // The lambda captures the loop variable c, which is effectively final for each pass.
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && c[2].equals(latestDialogMessage()));
        }
        // None of the failed logins saved a profile.
        assertEquals(0, ProfileManager.getInstance().getCount());
    }

    @Test
    public void serverUrlsAreCheckedAndForcedToHttps() throws Exception {
        startMain();
        // An address with no scheme but with a path and query is rejected.
        submitAddForm("anna", "secret", "demo.audithost.example/path?x=1");
        // The rejection needs only a looper idle, and the empty request log shows it happened
        // before any network call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The server URL is not valid.", latestDialogMessage());
        assertTrue(server.requests.isEmpty());

        // A plain http address is accepted and stored with https, as the next assertion checks.
        submitAddForm("anna", "secret", "http://demo.audithost.example");
        idleUntil(() -> ProfileManager.getInstance().getCount() == 1);
        assertEquals("https://demo.audithost.example", ProfileManager.getInstance().getProfileAt(0).getUrl());
        // Port 123456 is above 65535, so the static check rejects it.
        assertFalse(ProfileAddFragment.isValidUrl("https://host:123456", main));
    }

    @Test
    public void editingSavesAndDeletingRemovesAfterConfirmation() throws Exception {
        Profile p = addAnna();
        // The push id and database key are captured so the test can show that saving the edit form
        // keeps both.
        p.setGCMRegistrationId("push1");
        String databaseKey = p.getDbPassResources();
        AppContext.onUnlocked();
        startMain();
        // Despite its name, openErrorPage with a profile id leads to ProfileEditFragment, as
        // asserted below.
        main.openErrorPage(p.getId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof ProfileEditFragment);
        ((EditText) main.findViewById(R.id.editProfilePassword)).setText("secret2");
        shadowOf(main).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("secret2", ProfileManager.getInstance().getProfile("p1").getPassword());
        assertEquals("push1", ProfileManager.getInstance().getProfile("p1").getGCMRegistrationId());
        // Changing the password does not replace the profile's database key.
        assertEquals(databaseKey, ProfileManager.getInstance().getProfile("p1").getDbPassResources());
        assertTrue(main.currentFragment instanceof ProfileListFragment);

        main.openErrorPage(p.getId());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        // Delete only asks for confirmation, so the profile is still there.
        assertEquals(1, ProfileManager.getInstance().getCount());
        // turned while the question is open, the answer still deletes
        main = AppTestSupport.recreate(main);
        // After recreate, the confirmation is found again by its "confirmDialog" tag on the new
        // activity's fragment manager.
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirmDialog");
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ProfileManager.getInstance().getCount());
        // Once the last profile is deleted, the language setting is cleared.
        assertEquals("", AppSettings.getInstance().getLanguage());
        // The unregister request is sent off the main thread, so it is polled for.
        idleUntil(() -> server.requests.contains("POST /mobiaudit/UnregisterNotification.asp"));
    }

    @Test
    public void profileListSwitchActivatesAndRowsLeadToEditAndAdd() throws Exception {
        addAnna();
        AppContext.onUnlocked();
        startMain();
        AppTestSupport.sync(main);
        // Despite its name, openInboxList shows the profile list here: one row with an activation
        // toggle.
        main.openInboxList();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        SwitchCompat toggle = list.getAdapter().getView(0, null, list).findViewById(R.id.toggle);
        assertTrue(toggle.isChecked());
        // Unchecking deactivates the profile. getProfiles then drops it while getProfile still
        // finds it by id, and the inactive state survives a reload from storage.
        toggle.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProfileManager.getInstance().getProfile("p1").getActive());
        assertEquals(0, ProfileManager.getInstance().getProfiles().size());
        assertEquals("Profile deactivated", ShadowToast.getTextOfLatestToast());
        ProfileManager.getInstance().load();
        assertFalse(ProfileManager.getInstance().getProfile("p1").getActive());

        // Clicking the row opens the edit screen even though the profile is inactive.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof ProfileEditFragment);

        main.openInboxList();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.addProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof ProfileAddFragment);
    }
}
