package com.cylara.mobiaudit.quotas.remoteQuotas;

import w1.c_2;

/**
 * Plain fields; id and name are left without an annotation, unlike the other two.
 */
public class CompTargetsDef {

    public long id;

    public String name;

    @c_2("client_id")
    public long clientId;

    @c_2("fam_id")
    public long familyId;
}
