package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyFileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sync.AppState;
import stubserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SurveyServer server;
    private MobiAudit main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }



    @Test
    public void syncBringsTheInboxFormsAndSurveysAndShowsTheTiles() throws Exception {
        AppTestSupport.profile("anna", "secret");
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);

        assertEquals(6, InboxStore.getInstance().getInbox("anna").getSurveys().size());
        assertTrue(server.requests.contains("POST /mobiaudit/GetProto.asp"));
        assertTrue(SurveyFileStore.getEncryptedProtoXml("anna", "proto1").length > 0);
        assertTrue(SurveyFileStore.getEncryptedSurveyXml("anna", "s6").length > 0);
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(AppState.getInstance().pendingErrors.isEmpty());
    }

    @Test
    public void savedSurveyIsPostedWithItsCompressedViewState() throws Exception {
        AppTestSupport.profile("anna", "secret");
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);
        Survey s6 = InboxStore.getInstance().getInbox("anna").getSurveyById("s6");
        SurveyFileStore.writeViewState("anna", "s6", "{\"q1\":\"Clean ü\",\"completed\":true}");
        s6.setSaved(true);
        InboxStore.getInstance().saveInbox("anna");
        AppTestSupport.sync(main);

        assertEquals(java.util.Arrays.asList("s6"), server.posts);
        assertEquals("{\"q1\":\"Clean ü\",\"completed\":true}", server.viewStates.get("s6"));
        Survey after = InboxStore.getInstance().getInbox("anna").getSurveyById("s6");
        assertEquals("complete", after.getStat());
        assertFalse(after.getSaved());
        // downloaded again after the post: data and view state split at the marker
        assertEquals("{\"q1\":\"Clean ü\",\"completed\":true}", SurveyFileStore.readViewState("anna", "s6", false));
    }

    @Test
    public void failedLoginsLandInTheErrorBanner() throws Exception {
        AppTestSupport.profile("anna", "wrong");
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);

        assertEquals("ERROR_AUTHENTIVATION_FAILURE",
                AppState.getInstance().pendingErrors.get("anna").get(1).getException().getMessage());
        assertEquals(View.VISIBLE, main.syncErrorsView.getVisibility());
        main.findViewById(R.id.button_show_sync_errors).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String errors = AppTestSupport.latestDialogMessage();
        assertTrue(errors, errors.startsWith("anna @ demo.audithost.example\n") && errors.contains("Wrong user name or password."));
    }

    @Test
    public void versionConflictWaitsForTheChoiceAndKeepsTheLocalVersion() throws Exception {
        AppTestSupport.profile("anna", "secret");
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);
        Survey s6 = InboxStore.getInstance().getInbox("anna").getSurveyById("s6");
        SurveyFileStore.writeViewState("anna", "s6", "{\"q1\":\"mine\"}");
        s6.setSaved(true);
        s6.setTimestamp(new java.util.Date());
        InboxStore.getInstance().saveInbox("anna");
        server.changeOnServer("s6");

        main.startManualSync();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("VERSION_CONFLICT") != null);
        // turned while the question is open, it asks on about the same surveys
        main = AppTestSupport.recreate(main);
        androidx.fragment.app.DialogFragment conflict =
                (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("VERSION_CONFLICT");
        ((android.widget.RadioButton) conflict.getDialog().findViewById(R.id.rb_keep_local)).setChecked(true);
        conflict.getDialog().findViewById(R.id.btn_select).performClick();
        confirmConflictChoice();
        idleUntil(() -> AppState.getInstance().getRunningTask().getStatus() == AsyncTask.Status.FINISHED);

        assertEquals(java.util.Arrays.asList("s6 useClient"), server.posts);
        assertEquals("{\"q1\":\"mine\"}", server.viewStates.get("s6"));
    }

    private void confirmConflictChoice() {
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment confirm = (androidx.fragment.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("TAG_CONFIRM_VERSION_CONFLICT");
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) confirm.getDialog();
        assertFalse(d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((android.widget.CheckBox) d.getWindow().getDecorView().findViewWithTag("confirm")).setChecked(true);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void conflictChoicesServerAndSkipTakeTheirBranches() throws Exception {
        AppTestSupport.profile("anna", "secret");
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);
        int[] choices = {R.id.rb_keep_remote, R.id.rb_skip};
        for (int choice : choices) {
            Survey s6 = InboxStore.getInstance().getInbox("anna").getSurveyById("s6");
            SurveyFileStore.writeViewState("anna", "s6", "{\"q1\":\"mine\"}");
            s6.setSaved(true);
            InboxStore.getInstance().saveInbox("anna");
            server.changeOnServer("s6");
            server.posts.clear();
            main.startManualSync();
            idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("VERSION_CONFLICT") != null);
            androidx.fragment.app.DialogFragment conflict =
                    (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("VERSION_CONFLICT");
            ((android.widget.RadioButton) conflict.getDialog().findViewById(choice)).setChecked(true);
            conflict.getDialog().findViewById(R.id.btn_select).performClick();
            if (choice == R.id.rb_keep_remote) {
                confirmConflictChoice();
            }
            idleUntil(() -> AppState.getInstance().getRunningTask().getStatus() == AsyncTask.Status.FINISHED);
            shadowOf(Looper.getMainLooper()).idle();
            if (choice == R.id.rb_keep_remote) {
                assertEquals(java.util.Arrays.asList("s6"), server.posts);
                assertNull(server.viewStates.get("s6"));
            } else {
                assertTrue(server.posts.isEmpty());
                assertEquals(View.VISIBLE, main.syncIdleView.getVisibility());
            }
        }
    }

    @Test
    public void tilesSubmitAndAcceptThroughTheServer() throws Exception {
        AppTestSupport.profile("anna", "secret");
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);
        SurveyFileStore.writeViewState("anna", "s5", "{\"q1\":\"done\",\"completed\":true}");
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Survey s = (Survey) list.getAdapter().getItem(i);
            if (s.getId().equals("s5")) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.interview_list_submit).performClick();
            }
        }
        idleUntil(() -> AppState.getInstance().getRunningTask().getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(java.util.Arrays.asList("s5"), server.posts);

        Survey offered = InboxStore.getInstance().getInbox("anna").getSurveyById("s2");
        main.acceptSurvey(offered);
        idleUntil(() -> server.events.contains("MOBIAUDIT.ACCEPT s2 "));
        idleUntil(() -> !InboxStore.getInstance().getInbox("anna").getSurveyById("s2").isAcceptanceRequired());
    }

    private static String savedProfile(String id, String kind) {
        return "{\"id\":\"" + id + "\",\"username\":\"anna\",\"password\":\"secret\",\"url\":\"https://demo.audithost.example\","
                + "\"active\":true,\"discarded\":[]" + (kind == null ? "" : ",\"" + kind + "\":true") + "}";
    }

    /** Profiles as the app's saved profiles hold them (OAuth and account kinds come only from there), read as at its start. */
    private static void savedProfiles(String... profiles) throws Exception {
        java.nio.file.Files.write(new java.io.File(AppContext.getContext().getFilesDir(), "profiles.json").toPath(),
                ("[" + String.join(",", profiles) + "]").getBytes("UTF-8"));
        ProfileManager.getInstance().load();
        AppContext.onUnlocked();
    }

    @Test
    public void accountProfileRefreshesItsAccountsProfilesInsteadOfAnInbox() throws Exception {
        savedProfiles(savedProfile("anna", "maj"), savedProfile("anna-old", null));
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);

        assertTrue(server.requests.contains("POST /mobiaudit/GetAccount.asp"));
        assertFalse(ProfileManager.getInstance().getProfile("anna-old").getActive());
        assertTrue(ProfileManager.getInstance().getProfile("anna").getActive());
        assertTrue(InboxStore.getInstance().getInbox("anna").getSurveys().isEmpty());
    }

    @Test
    public void oauthProfileTakesItsInboxFromTheQueryApiWithAClientToken() throws Exception {
        savedProfiles(savedProfile("anna", "oauth"));
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);

        assertTrue(AppState.getInstance().pendingErrors.isEmpty());
        assertTrue(server.requests.contains("POST /oauth/token"));
        assertTrue(server.requests.contains("POST /api/v2/query"));
        assertFalse(server.requests.contains("POST /mobiaudit/GetInbox.asp"));
        java.util.List<Survey> surveys = InboxStore.getInstance().getInbox("anna").getSurveys();
        assertEquals(1, surveys.size());
        Survey s = surveys.get(0);
        assertEquals("Drive-through check", s.name);
        assertEquals("Shop 7", s.locationName);
        assertEquals("sf-1", s.protoId);
        assertTrue(SurveyFileStore.getEncryptedProtoXml("anna", "sf-1").length > 0);

        // a survey begun on the device keeps its state and answers through the next sync
        s.stat = "complete";
        InboxStore.getInstance().saveInbox("anna");
        SurveyFileStore.writeSurveyData("anna", s.id, "<answers/>");
        AppTestSupport.sync(main);
        assertEquals("complete", InboxStore.getInstance().getInbox("anna").getSurveyById(s.id).stat);
        assertEquals("<answers/>", new String(SurveyFileStore.getEncryptedSurveyXml("anna", s.id), "UTF-8"));
    }
}
