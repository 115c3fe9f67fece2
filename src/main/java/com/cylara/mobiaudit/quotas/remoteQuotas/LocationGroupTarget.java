package com.cylara.mobiaudit.quotas.remoteQuotas;

import w1.c_2;

/**
 * All fields are primitive longs, so none of them can be null.
 */
public class LocationGroupTarget {

    @c_2("t_id")
    public long targetId;

    @c_2("target")
    public long target;

    @c_2("idx")
    public long idx;

    @c_2("comp")
    public long completes;
}
