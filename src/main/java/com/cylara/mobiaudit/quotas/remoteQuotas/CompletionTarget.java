/*
 * Gson target for one completion target row, with a target value, location id and three completed
 * counts read from comp_o, comp_me and comp_me_proj.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class CompletionTarget {

    @SerializedName("t_id")
    public long targetId;

    public long target;

    @SerializedName("loc_id")
    public long locationId;

    @SerializedName("comp_o")
    public long countCompletedOveral;

    @SerializedName("comp_me")
    public long countCompletedMe;

    @SerializedName("comp_me_proj")
    public long countCompletedByMeProject;
}
