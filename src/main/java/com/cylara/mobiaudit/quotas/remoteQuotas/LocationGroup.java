package com.cylara.mobiaudit.quotas.remoteQuotas;

import w1.c_2;

/**
 * Plain fields; idx and locationCSV stay 0 and null unless assigned.
 */
public class LocationGroup {

        @c_2("idx")
        public long idx;

        @c_2("loc_csv")
        public String locationCSV;
    }
