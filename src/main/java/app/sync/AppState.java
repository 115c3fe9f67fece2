package app.sync;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

/** The sync state shown by the screens: running or not, the open survey, errors by profile. */
public class AppState {
    private static final AppState INSTANCE = new AppState();

    public volatile boolean syncing;
    public String currentSurveyKey;
    public final HashMap<String, ArrayList<ErrorEntry>> pendingErrors = new HashMap<>();
    private SyncCallback syncCallback;
    private AsyncTask<?, ?, ?> runningTask;

    public static AppState getInstance() {
        return INSTANCE;
    }

    public AsyncTask<?, ?, ?> getRunningTask() {
        return runningTask;
    }

    /** Takes the syncing flag from the running task. */
    public void update() {
        syncing = runningTask != null && runningTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    public void setSyncCallback(SyncCallback callback) {
        this.syncCallback = callback;
    }
}
