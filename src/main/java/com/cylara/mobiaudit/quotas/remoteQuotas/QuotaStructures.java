/*
 * Gson target holding the last_synced string, the list of QuotaDefinition entries, and a list of
 * long values read from all_structures.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class QuotaStructures {

    @SerializedName("last_synced")
    public String lastSynced;

    @SerializedName("definitions")
    public List<QuotaDefinition> quotaDefinitions;

    @SerializedName("all_structures")
    public List<Long> allStructures;
}
