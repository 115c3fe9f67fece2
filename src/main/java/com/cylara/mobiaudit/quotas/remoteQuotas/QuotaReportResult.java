/*
 * Gson target for one quota report, with a boxed ihl flag that stays null when absent, several
 * string fields, and lists of cell structures, report targets and progress entries.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class QuotaReportResult {
    public Boolean ihl;
    public String sp_id;
    public String sp_name;
    public String project;
    @SerializedName("type_id")
    public String typeId;
    public List<CellStructure> structure;
    public List<QuotaReportTargets> targets;
    public List<QuotaReportProgress> progress;

}
