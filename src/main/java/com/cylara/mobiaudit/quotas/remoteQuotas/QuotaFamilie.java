package com.cylara.mobiaudit.quotas.remoteQuotas;

import w1.c_2;

public class QuotaFamilie {
    public long id;

    public String name;

    @c_2("client_id")
    public long clientId;

    /**
     * Boxed Long, so orderIdx can be null, unlike the primitive id and clientId.
     */
    @c_2("ord_idx")
    public Long orderIdx;
}
