/*
 * Checks what MobiAudit shows when it starts: the empty inbox and its buttons, the settings screen
 * reached from the drawer with its preferences written to default SharedPreferences, and the
 * office chooser that comes first when no office is set. Each test starts activities through
 * AppTestSupport or Robolectric and idles the main looper wherever a fragment transaction has to
 * commit before the assertion.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.inbox.InboxPage;
import com.cylara.mobiaudit.settings.ListPreferenceWithValueForSummary;
import com.cylara.mobiaudit.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }


    @Test
    public void startShowsTheEmptyInboxWithItsThreeWaysIn() {
        // Set first, or the main screen goes to the office chooser as in the last test.
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        MobiAudit a = AppTestSupport.start(MobiAudit.class);

        // With no profile the inbox shows its empty text, the add-profile and tour buttons, and
        // hides edit-profiles.
        assertEquals("MobiAudit", a.getToolbar().getTitle().toString());
        assertTrue(a.currentFragment instanceof InboxPage);
        assertEquals("Add a profile to get your surveys.", ((TextView) a.findViewById(R.id.list_empty_text)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_add_profile).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_edit_profiles).getVisibility());
        assertEquals("Take a tour", ((Button) a.findViewById(R.id.button_tour_mode)).getText().toString());

        // shown again (Inbox in the drawer), the new page's own views are set and wired
        a.showInbox(false);
        // The idle commits the replacing fragment, so currentFragment.getView refers to the new
        // page and the checks reach its views rather than the first page's.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View page = a.currentFragment.getView();
        assertEquals("Add a profile to get your surveys.", ((TextView) page.findViewById(R.id.list_empty_text)).getText().toString());
        // Reaching ProfileAddFragment from the new page's button shows its listener was set.
        page.findViewById(R.id.button_add_profile).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.currentFragment instanceof app.profile.ProfileAddFragment);
    }

    @Test
    public void settingsScreenKeepsWhatTheAppReads() {
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        MobiAudit a = AppTestSupport.start(MobiAudit.class);
        android.widget.ListView drawer = a.findViewById(R.id.drawer_list);
        // Drawer position 5 records a SettingsActivity start, whose intent is then handed to a
        // freshly built activity.
        drawer.performItemClick(null, 5, 5);
        Intent open = shadowOf(a).getNextStartedActivity();
        SettingsActivity settings = AppTestSupport.start(SettingsActivity.class, open);

        android.widget.ListAdapter rows = settings.getListView().getAdapter();
        // Row 0 is the Survey category header and row 1 the pref_swipes checkbox.
        View title = rows.getView(0, null, settings.getListView());
        assertEquals("Survey", ((TextView) title.findViewById(android.R.id.title)).getText().toString());
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(a);
        // A false fallback that reads back true shows swipes start on; after the click a true
        // fallback that reads back false shows false was really stored.
        assertTrue(prefs.getBoolean("pref_swipes", false));
        rows.getView(1, null, settings.getListView()).performClick();
        assertEquals(false, prefs.getBoolean("pref_swipes", true));
        assertFalse(((android.preference.CheckBoxPreference) settings.findPreference("pref_swipes")).isChecked());

        ListPreferenceWithValueForSummary geofencing = (ListPreferenceWithValueForSummary) settings.findPreference("pref_oo_geofencing");
        // The summary shows the entry label, "Off" or "On", while the stored value is the
        // lowercase "on".
        assertEquals("Off", geofencing.getSummary().toString());
        geofencing.setValue("on");
        assertEquals("On", geofencing.getSummary().toString());
        assertEquals("on", prefs.getString("pref_oo_geofencing", null));
    }

    @Test
    public void firstStartAsksForTheOfficeAndGoesOn() {
        // No office is set here, so main starts OfficeChooser and finishes itself.
        ActivityController<MobiAudit> main = Robolectric.buildActivity(MobiAudit.class).setup();
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OfficeChooser.class.getName(), chooser.getComponent().getClassName());
        assertTrue(main.get().isFinishing());

        OfficeChooser c = Robolectric.buildActivity(OfficeChooser.class, chooser).setup().get();
        android.widget.ListView list = c.findViewById(android.R.id.list);
        // Two offices are listed; tapping row 1 stores "España" and starts MobiAudit again.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals("España", AppSettings.getInstance().getOffice());
        assertEquals(MobiAudit.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }
}
