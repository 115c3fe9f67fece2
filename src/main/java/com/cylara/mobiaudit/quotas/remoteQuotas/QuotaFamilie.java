/*
 * Gson target for one quota family; orderIdx is a boxed Long, so a missing ord_idx stays null.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class QuotaFamilie {
    public long id;

    public String name;

    @SerializedName("client_id")
    public long clientId;

    @SerializedName("ord_idx")
    public Long orderIdx;
}
