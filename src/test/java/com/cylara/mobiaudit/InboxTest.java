/*
 * Checks the inbox list on the main screen: how each survey's tile shows its state, due and
 * planned dates, logo and buttons. It also covers the drill-down from projects through locations
 * and groups to a survey, the city filter and the start dialog. Each test signs in or creates a
 * profile, then start() launches MobiAudit and keeps its list view. Rows are built through the
 * adapter's getView, so bound views are read without scrolling. The first user's inbox holds s1 to
 * s6 in that order, and several checks rely on those positions.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.latestDialogMessage;
import static com.cylara.mobiaudit.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.SurveyStore;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.inbox.InboxPage;
import app.inbox.SurveyStartDialogFragment;
import u3.FileStorage;
import util.HtmlText;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }

    private MobiAudit main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        // Filters live in the SurveyStore singleton and would otherwise carry over from an earlier
        // test.
        SurveyStore.getInstance().clearFilters();
    }

    private void start() {
        main = AppTestSupport.start(MobiAudit.class);
        // Idled so the inbox fragment is attached and its list bound before the view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(android.R.id.list);
    }

    private View row(String surveyId) {
        // Skips items that are not surveys and builds a fresh row for the first survey with the
        // id; a missing id fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Survey && ((Survey) item).getId().equals(surveyId)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + surveyId);
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void confirmTag(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting through the positive button runs the same path a user's tap would; the idle
        // after it lets the resulting work finish.
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tilesShowEachStateOfTheSurveys() {
        signIn("anna");
        start();
        assertTrue(main.currentFragment instanceof InboxPage);
        // All six surveys of the first user are listed.
        assertEquals(6, list.getAdapter().getCount());

        View cert = row("s1");
        assertTrue(shown(cert, R.id.interview_list_certification_layout));
        assertEquals("2 certification(s) required", ((TextView) cert.findViewById(R.id.interview_list_certification_text)).getText().toString());
        assertFalse(shown(cert, R.id.interview_list_create_survey_text));
        View offered = row("s2");
        assertTrue(shown(offered, R.id.interview_list_accept_layout));
        assertEquals("Acme Audits offers you this job.", ((TextView) offered.findViewById(R.id.interview_list_accept_text)).getText().toString());
        View template = row("s3");
        assertTrue(shown(template, R.id.interview_list_create_survey));
        assertTrue(shown(row("s4"), R.id.interview_list_returned_layout));
        View finished = row("s5");
        assertTrue(shown(finished, R.id.interview_list_submit));
        assertFalse(shown(finished, R.id.interview_list_accept_layout));
        View started = row("s6");
        assertEquals("Resume", ((Button) started.findViewById(R.id.interview_list_resume)).getText().toString());
        assertTrue(shown(started, R.id.interview_list_custom_props));
        assertEquals("12.50 USD", ((TextView) started.findViewById(R.id.compensation)).getText().toString());

        // a recycled template row bound to another survey hides the create button
        int templatePos = 2;
        View recycled = list.getAdapter().getView(templatePos, null, list);
        // Binding the s6 survey into the view first built for the template must reset the create
        // button, so a recycled row keeps nothing from its previous survey.
        list.getAdapter().getView(5, recycled, list);
        assertFalse(shown(recycled, R.id.interview_list_create_survey));
    }

    private static String utc(Calendar local) {
        // Writes a local time as the UTC string form the dueUtc field holds.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(local.getTime());
    }

    /**
     * Seconds are not reset, so day(0, 23) is 23:59 today. That is later than now unless the test
     * runs in the last minute of the day, which lets the label read Today rather than Overdue.
     */
    private static Calendar day(int offset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 59);
        return c;
    }

    @Test
    public void dueAndPlannedLabelsFollowTheCalendar() {
        signIn("anna");
        ArrayList<Survey> surveys = InboxStore.getInstance().getInbox("anna").getSurveys();
        // Due dates for the first five surveys: yesterday, late today, tomorrow, in five days and
        // none, matching the labels below.
        String[] due = {utc(day(-1, 12)), utc(day(0, 23)), utc(day(1, 12)), utc(day(5, 12)), null};
        for (int i = 0; i < due.length; i++) {
            surveys.get(i).dueUtc = due[i];
        }
        // The planned date is formatted in local time with no zone conversion, unlike dueUtc.
        surveys.get(5).plannedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(day(0, 11).getTime());
        start();
        String[] expected = {"Overdue", "Today", "Due in 1 day", "Due in 5 days", "-"};
        for (int i = 0; i < expected.length; i++) {
            TextView dueText = list.getAdapter().getView(i, null, list).findViewById(R.id.interview_list_due_date);
            assertEquals(expected[i], dueText.getText().toString());
        }
        TextView planned = list.getAdapter().getView(5, null, list).findViewById(R.id.interview_list_planned_date);
        assertEquals("Today", planned.getText().toString());
    }

    @Test
    public void tileButtonsReachThePageAndTheHost() throws Exception {
        signIn("anna");
        start();
        View started = row("s6");
        started.findViewById(R.id.survey_more_toggle).performClick();
        // The toggle changes state on the survey itself, item 5, not only on the row view.
        assertTrue(((Survey) list.getAdapter().getItem(5)).isMoreVisible());

        started.findViewById(R.id.mspPhone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial and mail intents take their number and address from the survey's contact data,
        // and the mail subject joins the job id with the location text.
        assertEquals("tel:+1 555 0100", dial.getDataString());
        started.findViewById(R.id.mspEmail).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto:support@acme.example", mail.getDataString());
        assertEquals("Job ID: s6: L6-Shop 6", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        started.findViewById(R.id.detailsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG"));

        row("s1").findViewById(R.id.interview_list_certification_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You need a certification for this survey.", latestDialogMessage());

        row("s4").findViewById(R.id.interview_list_action_decline).performClick();
        // Declining needs a confirmation; afterwards s4 is gone from the inbox and the list. The
        // reload shows the removal was stored, not only held in memory.
        confirmTag("CONFIRM_DECLINE");
        assertNull(InboxStore.getInstance().getInbox("anna").getSurveyById("s4"));
        assertEquals(5, list.getAdapter().getCount());
        InboxStore.getInstance().reload();
        assertNull(InboxStore.getInstance().getInbox("anna").getSurveyById("s4"));
    }

    @Test
    public void logoComesFromTheLocalCache() throws Exception {
        signIn("anna");
        File dir = new File(FileStorage.getRootDir(), AppContext.getDataFolder() + "inboxLogos");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The logo is placed in the inboxLogos data folder under the name HtmlText.toFileName
        // gives its URL, so the tile can show it without any download.
        try (FileOutputStream out = new FileOutputStream(new File(dir, HtmlText.toFileName("https://demo.audithost.example/logos/shop.png")))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        View tile = row("s1");
        assertTrue(shown(tile, R.id.interview_list_location_logo));
        assertNotNull(((ImageView) tile.findViewById(R.id.interview_list_location_logo_image)).getDrawable());
    }

    @Test
    public void drillDownGoesFromProjectsToTheSurvey() throws Exception {
        // A new profile with the US office has no inbox until the first sync brings two projects.
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        AppTestSupport.profile("dora", "secret");
        start();
        AppTestSupport.sync(main);
        list = main.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // the onboarding answer is kept with the inbox the first sync brought
        AppTestSupport.sync(main);
        // The message shown by the second sync is the update notice.
        assertEquals("A newer version of the app is available. Please update it soon.", latestDialogMessage());
        assertEquals("Sample points: 1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.line2)).getText().toString());
        // The second project row is disabled.
        assertFalse(list.getAdapter().getView(1, null, list).isEnabled());

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(android.R.id.list);
        assertEquals("Spring check", ((TextView) main.findViewById(R.id.text_current_profile)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_header).getVisibility());
        // The first tap selects the project, shown in the header; this tap selects its first
        // location, which has two surveys.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(android.R.id.list);
        assertEquals("L1 - Shop 1", ((TextView) main.findViewById(R.id.text_current_location)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Cancel", ((Button) list.getAdapter().getView(0, null, list).findViewById(R.id.cancelSubmit)).getText().toString());

        // Selecting the second entry opens the group, whose title is shown; the drawer then counts
        // two inbox surveys.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(android.R.id.list);
        assertEquals("Shelf check", ((TextView) main.findViewById(R.id.text_current_group)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Inbox (2)", ((ListView) main.findViewById(R.id.drawer_list)).getAdapter().getItem(0));

        // Back returns from the group to the location's list, where tapping the first survey opens
        // its start dialog.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SurveyStartDialogFragment dialog = (SurveyStartDialogFragment) main.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG");
        assertEquals("d1", ((TextView) dialog.getView().findViewById(R.id.idTextView)).getText().toString());
    }

    @Test
    public void filterKeepsTheTickedCityUntilCleared() {
        signIn("anna");
        start();
        main.buttonClickFilters(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof InboxFilterFragment);
        ListView filters = main.findViewById(android.R.id.list);
        // cities first, sorted: Shelbyville, Springfield
        assertEquals("City", ((TextView) filters.getAdapter().getView(0, null, filters).findViewById(R.id.filter_header_text)).getText().toString());
        // Rows start with the City header followed by the sorted cities, so position 0 is the
        // header row; the click passes its view.
        filters.performItemClick(filters.getAdapter().getView(0, null, filters), 0, 0);
        shadowOf(main).clickMenuItem(R.id.action_filter_apply);
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(android.R.id.list);
        // Applying the filter leaves only survey s2.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("s2", ((Survey) list.getAdapter().getItem(0)).getId());

        main.buttonClickFilters(null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_filter_clear);
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(android.R.id.list);
        // Clearing the filters brings back all six surveys.
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void startDialogRefusesAFutureTemplateAndConfirmsPractice() {
        signIn("anna");
        start();
        row("s3").findViewById(R.id.interview_list_create_survey).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SurveyStartDialogFragment dialog = (SurveyStartDialogFragment) main.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG");
        // The s3 template can only be started from a future date, so Start is disabled and a
        // message says when it can begin.
        assertFalse(dialog.getView().findViewById(R.id.startButton).isEnabled());
        assertTrue(latestDialogMessage().startsWith("This survey can be started from 20"));

        dialog.getView().findViewById(R.id.practiceButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Practice asks for confirmation first, and Cancel then closes the start dialog.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("CONFIRM_PRACTICE"));
        dialog.getView().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG"));
    }
}
