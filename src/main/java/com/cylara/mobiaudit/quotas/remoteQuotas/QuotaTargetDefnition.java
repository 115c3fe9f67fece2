/*
 * Gson target giving a cell, family and location a minimum and a maximum; targetMax is a boxed
 * Long, so it stays null when t_max is absent or null.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class QuotaTargetDefnition {

    @SerializedName("cell_id")
    public long cellId;

    @SerializedName("fam_id")
    public long familyId;

    @SerializedName("loc_id")
    public long locationId;

    @SerializedName("t_min")
    public long targetMin;

    @SerializedName("t_max")
    public Long targetMax;
}
