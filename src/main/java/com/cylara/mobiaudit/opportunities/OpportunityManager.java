package com.cylara.mobiaudit.opportunities;

import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

import java.util.ArrayList;
import java.util.HashMap;

/** The opportunities (survey jobs open for application) near the user, by profile. */
public class OpportunityManager {
    private static final OpportunityManager INSTANCE = new OpportunityManager();

    private final HashMap<String, ArrayList<MailboxRow>> byProfile = new HashMap<>();

    public static OpportunityManager getInstance() {
        return INSTANCE;
    }

    /** Drops the opportunities of a removed profile. */
    public synchronized void removeForProfile(String profileId) {
        byProfile.remove(profileId);
    }

    /** Drops the opportunities of a deactivated profile. */
    public void cancelFor(String profileId) {
        removeForProfile(profileId);
    }
}
