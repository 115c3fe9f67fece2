/*
 * Singleton shared between a running sync and the app's screens. The activity reference is plain
 * state that the screen sets. The open survey key is read from AppState, so
 * AppState.setActiveSurvey is what changes it.
 */
package app.sync;

import com.cylara.mobiaudit.MobiAudit;

/**
 * What a running sync shares with the app: the main screen while it is alive, the survey open in
 * the survey screen, the survey being synced, and whether a version conflict was skipped.
 */
public class SyncContext {
    private static final SyncContext INSTANCE = new SyncContext();

    private MobiAudit activity;
    /**
     * Volatile, so writes on one thread are seen on others.
     */
    public volatile String currentSyncKey;
    public volatile boolean conflictPending;

    public static SyncContext getInstance() {
        return INSTANCE;
    }

    public MobiAudit getActivity() {
        return activity;
    }

    public void setActivity(MobiAudit activity) {
        this.activity = activity;
    }

    /** The key (profile id + survey id) of the survey open in the survey screen, or null. */
    public String getOpenSurveyKey() {
        return AppState.getInstance().currentSurveyKey;
    }
}
