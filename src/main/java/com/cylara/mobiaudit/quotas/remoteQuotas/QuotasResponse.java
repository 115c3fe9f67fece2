package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import w1.c_2;

/**
 * Die einzelnen Listen werden als Attribut an der JSON-Antwort zurückgeliefert.
 */
public class QuotasResponse {

    /**
     * Every list may be null, and so may quotaStructures; check each one before reading it.
     */
    @c_2("comp_targets_def")
    public List<CompTargetsDef> compTargetsDefs;

    @c_2("comp_targets")
    public List<CompletionTarget> completionTargets;

    @c_2("location_groups")
    public List<LocationGroup> locationGroups;

    @c_2("location_groups_targets")
    public List<LocationGroupTarget> locationGroupsTargets;

    @c_2("objects_full_text")
    public List<ObjectsFullText> objectsFullText;

    @c_2("quota_families")
    public List<QuotaFamilie> quotaFamilies;

    @c_2("quota_structures")
    public QuotaStructures quotaStructures;

    @c_2("quota_targets")
    public List<QuotaTarget> quotaTargets;

    @c_2("quota_targets_def")
    public List<QuotaTargetDefnition> quotaTargetsDef;

    @c_2("suspended_targets")
    public List<QuotaSuspendedInstance> suspendedTargets;
}
