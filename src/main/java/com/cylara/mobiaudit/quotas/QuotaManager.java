/*
 * Keeps one QuotaSet per profile id, loading it from storage on first request. getQuotaSet is
 * synchronized, so concurrent callers never load two separate copies for the same profile.
 */
package com.cylara.mobiaudit.quotas;

import java.util.HashMap;

/** The quota sets of the profiles. */
public class QuotaManager {
    private static final QuotaManager INSTANCE = new QuotaManager();

    private final HashMap<String, QuotaSet> sets = new HashMap<>();

    public static QuotaManager getInstance() {
        return INSTANCE;
    }

    public synchronized QuotaSet getQuotaSet(String profileId) {
        QuotaSet set = sets.get(profileId);
        if (set == null) {
            set = QuotaSet.load(profileId);
            sets.put(profileId, set);
        }
        return set;
    }
}
