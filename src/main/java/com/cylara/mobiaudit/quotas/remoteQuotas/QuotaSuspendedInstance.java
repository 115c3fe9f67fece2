/*
 * Gson target for one suspended instance, with instance, location and target ids and the
 * comp_state value kept as a plain string.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class QuotaSuspendedInstance {

        @SerializedName("inst_id")
        public long instanceId;

        @SerializedName("loc_id")
        public long mystLocationId;

        @SerializedName("t_id")
        public long targetId;

        @SerializedName("comp_state")
        public String state;
    }
