/*
 * Replaces a profile's quota data with the server's sync answer. After an accepted answer it
 * empties the device's completion and match lists, since the server has received them, and saves
 * the set. A null answer, or one that Gson parses to null, leaves everything untouched.
 */
package com.cylara.mobiaudit.quotas;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotasResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

/** Applies the server's answer to a quota sync to a profile's quota set. */
public class QuotaSync {
    private final Profile profile;
    private final QuotaSet set;

    public QuotaSync(Profile profile, QuotaSet set) {
        this.profile = profile;
        this.set = set;
    }

    /** The server took the local records and sent the quota data anew; nothing happens without an answer. */
    public void apply(String response) {
        if (response == null) {
            return;
        }
        // A malformed answer makes Gson throw here, before any state is changed.
        QuotasResponse data = new Gson().fromJson(response, QuotasResponse.class);
        if (data == null) {
            return;
        }
        set.data = data;
        // The local lists are cleared only together with new data, so unsynced records remain when
        // the answer is missing.
        set.localCompletions = new JsonArray();
        set.localMatches = new JsonArray();
        set.save();
    }
}
