package com.cylara.mobiaudit.quotas.remoteQuotas;

import w1.c_2;

/**
 * count is a primitive long and reads 0 when unset.
 */
public class QuotaTarget {

    @c_2("cell_id")
    public long cellId;

    @c_2("fam_id")
    public long familyId;

    @c_2("loc_id")
    public long locationId;

    @c_2("cnt")
    public long count;
}
