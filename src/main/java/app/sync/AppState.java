package app.sync;

import java.util.ArrayList;
import java.util.HashMap;

/** The sync state shown by the screens: running or not, the open survey, errors by profile. */
public class AppState {
    private static final AppState INSTANCE = new AppState();

    public volatile boolean syncing;
    public String currentSurveyKey;
    public final HashMap<String, ArrayList<ErrorEntry>> pendingErrors = new HashMap<>();
    private SyncCallback syncCallback;

    public static AppState getInstance() {
        return INSTANCE;
    }

    public void setSyncCallback(SyncCallback callback) {
        this.syncCallback = callback;
    }
}
