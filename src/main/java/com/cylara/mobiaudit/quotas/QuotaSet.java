/*
 * Holds one profile's quota state and persists it as a single JSON file. Gson serializes the whole
 * object, including the server data and both local record arrays. Readers in QuotaDataSource and
 * writers such as QuotaSync all share one instance obtained through QuotaManager.
 */
package com.cylara.mobiaudit.quotas;

import com.cylara.mobiaudit.quotas.remoteQuotas.QuotasResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import u3.FileStorage;

/**
 * A profile's quotas: the server's quota data of the last sync, and the completions and quota
 * matches recorded on the device since, kept in &lt;profile&gt;/quotas.json.
 */
public class QuotaSet {
    final String profileId;
    /**
     * Null until the first successful sync; QuotaDataSource substitutes an empty response.
     */
    QuotasResponse data;
    JsonArray localCompletions = new JsonArray();
    JsonArray localMatches = new JsonArray();

    QuotaSet(String profileId) {
        this.profileId = profileId;
    }

    static QuotaSet load(String profileId) {
        // A missing file gives null, and a fresh empty set is created below.
        String json = FileStorage.readText(true, profileId + "/quotas.json");
        // Gson may also return null, for example for empty file text, so both cases fall through
        // to a new set.
        QuotaSet set = json == null ? null : new Gson().fromJson(json, QuotaSet.class);
        if (set == null) {
            set = new QuotaSet(profileId);
        }
        return set;
    }

    void save() {
        // Overwrites the file with the whole object each time; nothing is appended.
        FileStorage.writeText(true, profileId + "/quotas.json", new Gson().toJson(this), false);
    }

    /** What the device sends to the quota sync: the last sync time and the local records. */
    public String getSyncData() {
        JsonObject o = new JsonObject();
        // last_synced is null before any sync, so the server can tell that the device has no data
        // yet.
        o.addProperty("last_synced", data == null || data.quotaStructures == null ? null : data.quotaStructures.lastSynced);
        o.add("comp_targets_local", localCompletions);
        o.add("quota_matches", localMatches);
        return o.toString();
    }
}
