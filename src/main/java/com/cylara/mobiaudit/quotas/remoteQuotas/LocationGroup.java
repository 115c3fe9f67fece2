/*
 * Gson target pairing an idx value with a location string read from the key loc_csv.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class LocationGroup {

        @SerializedName("idx")
        public long idx;

        @SerializedName("loc_csv")
        public String locationCSV;
    }
