package com.cylara.mobiaudit.opportunities;

import com.cylara.mobiaudit.dao.Profile;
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

    /** The name the server knows the profile's user by in its dataset and opportunity calls. */
    public String getIdentityAlias(Profile profile) {
        return profile.getUsername();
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
