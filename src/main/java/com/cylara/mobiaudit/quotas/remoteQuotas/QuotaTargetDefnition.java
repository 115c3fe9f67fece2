package com.cylara.mobiaudit.quotas.remoteQuotas;

import w1.c_2;

public class QuotaTargetDefnition {

    @c_2("cell_id")
    public long cellId;

    @c_2("fam_id")
    public long familyId;

    @c_2("loc_id")
    public long locationId;

    @c_2("t_min")
    public long targetMin;

    /**
     * Boxed Long, so targetMax can be null while targetMin is a primitive that reads 0.
     */
    @c_2("t_max")
    public Long targetMax;
}
