/*
 * Holds process-wide sync state in one shared instance: the syncing flag, the open survey's key,
 * and pending errors grouped by profile. The flag is derived rather than set directly.
 * setRunningTask stores the task and calls update, which reads the task's status.
 */
package app.sync;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

/** The sync state shown by the screens: running or not, the open survey, errors by profile. */
public class AppState {
    /**
     * Created once when the class loads; every caller of getInstance shares these fields.
     */
    private static final AppState INSTANCE = new AppState();

    /**
     * Volatile, so a value written on one thread is seen by readers on another.
     */
    public volatile boolean syncing;
    public String currentSurveyKey;
    public final HashMap<String, ArrayList<ErrorEntry>> pendingErrors = new HashMap<>();
    private SyncCallback syncCallback;
    private AsyncTask<?, ?, ?> runningTask;

    public static AppState getInstance() {
        return INSTANCE;
    }

    /** The survey open in the survey screen, or null. */
    public void setActiveSurvey(com.cylara.mobiaudit.dao.Survey survey) {
        currentSurveyKey = survey == null ? null : survey.getKey();
    }

    /** The survey page switched sync debugging; the activity log keeps the switch. */
    public void setDebugSync(boolean debug) {
        com.cylara.mobiaudit.model.ActivityLog.log("SYNC DEBUG", debug ? "on" : "off");
    }

    public void setRunningTask(AsyncTask<?, ?, ?> task) {
        runningTask = task;
        update();
    }

    public AsyncTask<?, ?, ?> getRunningTask() {
        return runningTask;
    }

    /** Takes the syncing flag from the running task. */
    public void update() {
        // True only while a task is held and not FINISHED: null or finished gives false, and
        // PENDING or RUNNING gives true. Nothing refreshes the flag when the task ends, so update
        // has to be called again then.
        syncing = runningTask != null && runningTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    public void setSyncCallback(SyncCallback callback) {
        this.syncCallback = callback;
    }
}
