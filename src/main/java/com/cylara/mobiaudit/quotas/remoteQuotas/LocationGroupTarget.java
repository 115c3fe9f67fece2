/*
 * Gson target holding a target id, a target value, an idx value as in LocationGroup, and a count
 * read from the key comp.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class LocationGroupTarget {

    @SerializedName("t_id")
    public long targetId;

    @SerializedName("target")
    public long target;

    @SerializedName("idx")
    public long idx;

    @SerializedName("comp")
    public long completes;
}
