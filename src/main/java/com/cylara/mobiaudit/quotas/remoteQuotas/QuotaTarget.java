/*
 * Gson target giving one count for a combination of cell, family and location, read from the keys
 * cell_id, fam_id, loc_id and cnt.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class QuotaTarget {

    @SerializedName("cell_id")
    public long cellId;

    @SerializedName("fam_id")
    public long familyId;

    @SerializedName("loc_id")
    public long locationId;

    @SerializedName("cnt")
    public long count;
}
