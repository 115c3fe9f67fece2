/*
 * Gson fills this root object from one quotas JSON response, one field for each top-level key.
 * Every member except quotaStructures is a list of one of the other classes in this package;
 * quotaStructures is a single nested object. A key absent from the response leaves its field null,
 * so each one must be checked before use.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Die einzelnen Listen werden als Attribut an der JSON-Antwort zurückgeliefert.
 */
public class QuotasResponse {

    @SerializedName("comp_targets_def")
    public List<CompTargetsDef> compTargetsDefs;

    @SerializedName("comp_targets")
    public List<CompletionTarget> completionTargets;

    @SerializedName("location_groups")
    public List<LocationGroup> locationGroups;

    @SerializedName("location_groups_targets")
    public List<LocationGroupTarget> locationGroupsTargets;

    @SerializedName("objects_full_text")
    public List<ObjectsFullText> objectsFullText;

    @SerializedName("quota_families")
    public List<QuotaFamilie> quotaFamilies;

    @SerializedName("quota_structures")
    public QuotaStructures quotaStructures;

    @SerializedName("quota_targets")
    public List<QuotaTarget> quotaTargets;

    @SerializedName("quota_targets_def")
    public List<QuotaTargetDefnition> quotaTargetsDef;

    @SerializedName("suspended_targets")
    public List<QuotaSuspendedInstance> suspendedTargets;
}
