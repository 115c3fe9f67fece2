package app.sync;

import com.cylara.mobiaudit.MobiAudit;

/** What a running sync needs to know of the app: the main screen while it is alive. */
public class EventLogger {
    private static final EventLogger INSTANCE = new EventLogger();

    private MobiAudit activity;

    public static EventLogger getInstance() {
        return INSTANCE;
    }

    public MobiAudit getActivity() {
        return activity;
    }

    public void setActivity(MobiAudit activity) {
        this.activity = activity;
    }
}
