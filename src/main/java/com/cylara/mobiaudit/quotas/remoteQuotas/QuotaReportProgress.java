/*
 * Gson model of one progress row in a quota report; the annotations give the cell_id and cnt JSON
 * keys.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * A progress row of a quota report (QuotaReportResult): a cell's count at the sample point.
 */
public class QuotaReportProgress {
    @SerializedName("cell_id")
    public long cellId;
    @SerializedName("cnt")
    public long count;
}
