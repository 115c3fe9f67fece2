/*
 * Tests the survey screen and its "MobiAudit" page bridge for a profile whose inbox has been
 * synced from the stub server. Each test opens a survey the way the inbox does, starts the
 * SurveyActivity that main asked for, and drives the page by calling bridge methods directly.
 * Results are checked in InboxStore and ProfileManager, and on the stub server after the next
 * sync. The scenarios are answering and posting, template and practice runs, discard, screen-out,
 * decline, the page helpers, and location fixes.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.survey.HeartBeatService;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.survey.TextBoxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.inbox.SurveyStartDialogFragment;
import stubserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyScreenTest {
    private SurveyServer server;
    private MobiAudit main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        AppTestSupport.profile("anna", "secret");
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }


    /** Opens a survey as the inbox does and starts the screen MobiAudit asked for. */
    private SurveyActivity open(Survey s, boolean practice) {
        // Opening only records a started activity on main, so the intent is taken from the shadow
        // and launched by hand.
        main.openSurvey(s, practice, false, null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), intent.getComponent().getClassName());
        return AppTestSupport.start(SurveyActivity.class, intent);
    }

    private static MobiAuditJSStuff bridge(SurveyActivity a) {
        WebView web = a.findViewById(R.id.survey_web_view);
        // Fails at once if the screen did not load the survey page, before any bridge method is
        // called.
        assertEquals("file:///android_asset/survey/survey.html", shadowOf(web).getLastLoadedUrl());
        return (MobiAuditJSStuff) shadowOf(web).getJavascriptInterface("MobiAudit");
    }

    private Survey survey(String id) {
        return InboxStore.getInstance().getInbox("anna").getSurveyById(id);
    }

    @Test
    public void surveyOpensFromTheStartDialogIsAnsweredSavedAndPosted() throws Exception {
        // Selecting a survey from the current page shows the start dialog under the tag
        // START_SURVEY_DIALOG.
        main.currentPage.onSurveySelected(survey("s6"));
        shadowOf(Looper.getMainLooper()).idle();
        SurveyStartDialogFragment start = (SurveyStartDialogFragment) main.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG");
        start.getView().findViewById(R.id.startButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SurveyActivity screen = AppTestSupport.start(SurveyActivity.class, intent);
        // Starting the survey screen also starts HeartBeatService.
        assertEquals(HeartBeatService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        MobiAuditJSStuff page = bridge(screen);
        // The form comes in pieces: the proto part first, then chunks for as long as
        // getXMLHasMoreInStream reports more.
        String form = page.getProtoXML();
        while (page.getXMLHasMoreInStream()) {
            form += page.getSurveyXML();
        }
        assertTrue(form.contains("How clean was the shop?"));
        page.overwriteViewState("{\"q1\":\"Spotless\"}");
        page.setSurveyXML("<answers><answer id=\"q1\">Spotless</answer></answers>");
        // saveInbox marks the survey as saved in the inbox.
        page.saveInbox();
        page.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(survey("s6").getSaved());

        SurveyActivity again = open(survey("s6"), false);
        // Reopening the survey gives back the stored view state.
        assertEquals("{\"q1\":\"Spotless\"}", bridge(again).getViewState());
        bridge(again).finish();
        shadowOf(Looper.getMainLooper()).idle();

        AppTestSupport.sync(main);
        // The next sync posts the survey together with its view state.
        assertTrue(server.posts.contains("s6"));
        assertEquals("{\"q1\":\"Spotless\"}", server.viewStates.get("s6"));
    }

    @Test
    public void templateInstanceIsCreatedOnTheServerAndPracticeIsDropped() throws Exception {
        SurveyActivity practice = open(survey("s6"), true);
        MobiAuditJSStuff page = bridge(practice);
        page.overwriteViewState("{\"q1\":\"test\"}");
        page.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // A practice run finishes with result code 3455 and leaves the inbox at six surveys.
        assertEquals(3455, shadowOf(practice).getResultCode());
        assertEquals(6, InboxStore.getInstance().getInbox("anna").getSurveys().size());

        SurveyActivity fresh = open(survey("s3"), false);
        // Opening this survey creates a new local survey under a new id, which stays temporary
        // until a sync.
        String newId = fresh.surveyId;
        bridge(fresh).overwriteViewState("{\"q1\":\"walk-in\",\"completed\":true}");
        bridge(fresh).finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(survey(newId).isTemp());
        AppTestSupport.sync(main);
        assertTrue(server.requests.contains("POST /mobiaudit/CreateSurvey.asp"));
        Survey made = survey(newId);
        // After the sync, the survey is no longer temporary and carries the id the server gave it,
        // which starts with "n".
        assertTrue(!made.isTemp() && made.getServerID().startsWith("n"));
        assertEquals("{\"q1\":\"walk-in\",\"completed\":true}", server.viewStates.get(made.getServerID()));
    }

    @Test
    public void discardScreenOutAndDeclineFromThePage() throws Exception {
        SurveyActivity temp = open(survey("s3"), false);
        String tempId = temp.surveyId;
        // Discarding removes the new temporary survey from the inbox.
        bridge(temp).discard();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(survey(tempId));

        SurveyActivity s4 = open(survey("s4"), false);
        bridge(s4).overwriteViewState("{\"q1\":\"left\"}");
        // A screen-out is stored on the survey. The sync sends it as an event and clears it, and
        // the survey's view state is not posted.
        bridge(s4).screenOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, survey("s4").getScreenOuts().size());
        bridge(s4).finish();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.sync(main);
        assertTrue(server.events.get(0).startsWith("SCREENOUT s4 20"));
        assertEquals(0, survey("s4").getScreenOuts().size());
        assertNull(server.viewStates.get("s4"));

        SurveyActivity s1 = open(survey("s1"), false);
        bridge(s1).decline();
        bridge(s1).finish();
        shadowOf(Looper.getMainLooper()).idle();
        // The decline result has to reach main before the survey leaves the inbox and its id joins
        // the profile's discarded list.
        shadowOf(main).receiveResult(s1.getIntent(), 3452, shadowOf(s1).getResultIntent());
        assertNull(survey("s1"));
        assertTrue(ProfileManager.getInstance().getProfile("anna").getDiscardedSurvey().contains("s1"));
    }

    @Test
    public void pageHelpersTextBoxDatePickerAndCustomProperties() throws Exception {
        SurveyActivity screen = open(survey("s6"), false);
        MobiAuditJSStuff page = bridge(screen);
        // textBox starts TextBoxActivity with the current value. Its result is passed, quoted, to
        // the callback named by the page.
        page.textBox("old", "Comment", "survey.onComment", "{\"singleLine\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent box = shadowOf(screen).getNextStartedActivity();
        assertEquals(TextBoxActivity.class.getName(), box.getComponent().getClassName());
        assertEquals("old", box.getStringExtra("EXTRAKEY_VALUE"));
        shadowOf(screen).receiveResult(box, android.app.Activity.RESULT_OK, new Intent().putExtra("EXTRAKEY_VALUE", "new text"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new text", page.getCommentReturnValue());
        assertEquals("survey.onComment(\"new text\")",
                shadowOf((WebView) screen.findViewById(R.id.survey_web_view)).getLastEvaluatedJavascript());

        // a box opened with no value starts empty; a dictation error keeps the typed text
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(new android.content.ComponentName("com.example.voice", "Recognizer"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(
                new android.content.ComponentName("com.example.voice", "Recognizer"), new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
        TextBoxActivity voice = AppTestSupport.start(TextBoxActivity.class, new Intent().putExtra("EXTRAKEY_TITLE", "Comment").putExtra("EXTRAKEY_RULETYPE", 26));
        android.widget.EditText typed = voice.findViewById(R.id.text_box_edit);
        assertEquals("", typed.getText().toString());
        typed.setText("typed");
        // A no-match error from dictation keeps the typed text and leaves the box open.
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(android.speech.SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("typed", typed.getText().toString());
        assertFalse(voice.isFinishing());

        // Confirming the picker calls the named function with the three numbers it was opened
        // with.
        page.showDatePicker("onDate", 2026, 11, 24);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onDate(2026,11,24)", shadowOf((WebView) screen.findViewById(R.id.survey_web_view)).getLastEvaluatedJavascript());

        // Custom property values from the page are written onto the survey.
        page.updateCustomProperties("[{\"propertyID\":\"cp1\",\"value\":\"South\"}]");
        assertEquals("South", survey("s6").getCustomProperties().get(0).value);
        assertNotNull(page.getSurveyNavigationMode());
    }

    @Test
    public void locationDistanceAndAccurateFixFromTheTracker() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        SurveyActivity screen = open(survey("s6"), false);
        MobiAuditJSStuff page = bridge(screen);
        // With no fix, there is no location and the distance answer has status -2.
        assertNull(page.getLocation());
        assertTrue(page.getDistanceFromCurrentLocation().contains("\"status\":-2"));

        android.location.Location far = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        far.setLatitude(39.80);
        far.setLongitude(-89.65);
        far.setAccuracy(200);
        far.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, far);
        assertTrue(page.getLocation().startsWith("{latitude:39.8,longitude:-89.65,accuracy:200.0"));
        // 0.02 degrees of latitude north of the site: about 2224 m
        com.google.gson.JsonObject d = com.google.gson.JsonParser.parseString(page.getDistanceFromCurrentLocation()).getAsJsonObject();
        // The allowed tolerance is 10 m.
        assertEquals(2224, d.get("distance").getAsDouble(), 10);

        // Code 7 is the one the later MobiAuditCallback carries. The dialog shows the required
        // accuracy and a 01:00 time while it waits.
        page.getAccurateLocationFix(7, 8, 1);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog fix = ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("LOCATION_FIX")).getDialog();
        assertTrue(((android.widget.TextView) fix.findViewById(R.id.tvRequiredAccuracy)).getText().toString().endsWith(" 50 m"));
        assertTrue(((android.widget.TextView) fix.findViewById(R.id.tvMessage)).getText().toString().contains("01:00"));
        android.location.Location near = new android.location.Location(far);
        near.setAccuracy(10);
        // A fix with 10 m accuracy ends the wait, and the callback gets the code, latitude,
        // longitude, accuracy and 1.
        shadowOf(lm).simulateLocation(near);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MobiAuditCallback(7, 39.8, -89.65, 10.0, 1);",
                shadowOf((WebView) screen.findViewById(R.id.survey_web_view)).getLastEvaluatedJavascript());

        // rebuilt while it waits, the dialog keeps what it waits for
        shadowOf(lm).simulateLocation(far);
        page.getAccurateLocationFix(7, 8, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, the dialog is found again by its LOCATION_FIX tag and shows the same
        // accuracy and time.
        screen = AppTestSupport.recreate(screen);
        fix = ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("LOCATION_FIX")).getDialog();
        assertTrue(((android.widget.TextView) fix.findViewById(R.id.tvRequiredAccuracy)).getText().toString().endsWith(" 50 m"));
        assertTrue(((android.widget.TextView) fix.findViewById(R.id.tvMessage)).getText().toString().contains("01:00"));
    }
}
