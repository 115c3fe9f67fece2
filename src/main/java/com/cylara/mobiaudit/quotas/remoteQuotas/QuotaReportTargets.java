/*
 * Gson model of one target row in a quota report. targetMax is a boxed Long so that "no maximum"
 * is kept as null instead of 0.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * A target row of a quota report (QuotaReportResult): a cell's target at the sample point.
 */
public class QuotaReportTargets {
    @SerializedName("cell_id")
    public long cellId;
    @SerializedName("t_min")
    public long targetMin;
    @SerializedName("t_max")
    public Long targetMax;
}
