/*
 * Gson target for one completion target definition; id and name carry no annotation, so they bind
 * to keys of the same name.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class CompTargetsDef {

    public long id;

    public String name;

    @SerializedName("client_id")
    public long clientId;

    @SerializedName("fam_id")
    public long familyId;
}
