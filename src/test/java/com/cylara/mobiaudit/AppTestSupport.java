/*
 * Shared Robolectric helpers for the app's tests. start and recreate keep every ActivityController
 * in a static list, so tearDown can let running sync work finish and then close those activities.
 * server clears a cached FileProvider state and starts the test server; signIn and profile create
 * unlocked profiles; sync and openSurvey drive the main screen. idleUntil is the common wait loop:
 * it runs the main looper between short sleeps because background tasks post their results there.
 */
package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.google.gson.Gson;

import app.sync.ProfileLoginChecker;

import java.util.function.BooleanSupplier;

import stubserver.SurveyServer;

/** Shared steps of the app's tests: the stand-in server, waiting for background work, dialogs. */
final class AppTestSupport {
    private AppTestSupport() {}

    /**
     * Static, so tearDown must run after each test to close and clear these controllers before the
     * next test starts.
     */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> started = new java.util.ArrayList<>();

    /** Starts an activity as the system would; tearDown closes it. */
    static <T extends android.app.Activity> T start(Class<T> type, android.content.Intent intent) {
        // setup() takes the activity through creation, start and resume, as the system would.
        org.robolectric.android.controller.ActivityController<T> c = org.robolectric.Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    static <T extends android.app.Activity> T start(Class<T> type) {
        return start(type, null);
    }

    /** Recreates a started activity with its saved state, as after a configuration change; returns the new one. */
    @SuppressWarnings("unchecked")
    static <T extends android.app.Activity> T recreate(T activity) {
        for (org.robolectric.android.controller.ActivityController<?> c : started) {
            if (c.get() == activity) {
                // The controller replaces the activity with a new instance built from the saved
                // state, so callers must go on with the returned activity, not the one they passed
                // in.
                c.recreate();
                // Idling runs the work posted while the new instance was being created.
                shadowOf(Looper.getMainLooper()).idle();
                return (T) c.get();
            }
        }
        throw new AssertionError("not started here");
    }

    /** Lets a running sync finish, then closes the activities the test started. */
    static void tearDown() throws InterruptedException {
        // Passes when no task was ever started or when the current one has finished, so tests
        // without a sync do not wait.
        idleUntil(() -> {
            android.os.AsyncTask<?, ?, ?> task = app.sync.AppState.getInstance().getRunningTask();
            return task == null || task.getStatus() == android.os.AsyncTask.Status.FINISHED;
        });
        for (org.robolectric.android.controller.ActivityController<?> c : started) {
            // Each controller is closed through pause, stop and destroy in the order the
            // activities were started.
            c.pause().stop().destroy();
        }
        started.clear();
    }

    static SurveyServer server() throws Exception {
        // FileProvider keeps the first test's data folder in a static cache; each test has its own.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        SurveyServer s = SurveyServer.start();
        s.reset();
        return s;
    }

    /**
     * An unlocked profile of the stand-in server's account, with its inbox stored as a sync
     * stores it.
     */
    static Profile signIn(String user) {
        AppSettings.getInstance().setOffice(new Office("United States", "us"));
        Profile p = profile(user, "secret");
        // checkLogin answers with inbox JSON, which Gson reads into an Inbox. Only its details,
        // surveys and blocks are copied into the stored inbox; the rest of the stored inbox is
        // kept.
        Inbox fetched = new Gson().fromJson(ProfileLoginChecker.checkLogin(p), Inbox.class);
        Inbox local = InboxStore.getInstance().getInbox(p.getId());
        local.inboxDetails = fetched.inboxDetails;
        local.surveys = fetched.surveys;
        local.blocks = fetched.blocks;
        // Each survey is tied to the profile before the inbox is saved.
        for (Survey s : local.surveys) {
            s.setProfile(p);
        }
        InboxStore.getInstance().saveInbox(p.getId());
        return p;
    }

    /** An unlocked profile of the stand-in server, with no inbox yet. */
    static Profile profile(String user, String password) {
        Profile p = new Profile(user, password, "https://demo.audithost.example");
        // The user name doubles as the profile id, which signIn uses to look up the inbox.
        p.setId(user);
        ProfileManager.getInstance().addProfile(p);
        AppContext.onUnlocked();
        return p;
    }

    /** Runs a manual sync from the main screen and waits until it has ended. */
    static void sync(MobiAudit main) throws InterruptedException {
        main.startManualSync();
        idleUntil(() -> {
            android.os.AsyncTask<?, ?, ?> t = app.sync.AppState.getInstance().getRunningTask();
            // Unlike tearDown, this waits for a task to exist, so it cannot pass before the sync
            // has started.
            return t != null && t.getStatus() == android.os.AsyncTask.Status.FINISHED;
        });
        // One more idle runs what the finished task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a survey as the inbox does and starts the survey screen the main screen asked for. */
    static com.cylara.mobiaudit.survey.SurveyActivity openSurvey(MobiAudit main, String profileId, String surveyId) {
        main.openSurvey(InboxStore.getInstance().getInbox(profileId).getSurveyById(surveyId), false, false, null);
        // getNextStartedActivity gives the intent the main screen passed to startActivity, and
        // start then builds the survey screen from it.
        return start(com.cylara.mobiaudit.survey.SurveyActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of a 25 ms sleep, about 5 s plus idling time, before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static String latestDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Looks up the standard message view of an alert dialog; the result is null when the
        // latest dialog has no such view.
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
