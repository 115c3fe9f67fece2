package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import w1.c_2;

/**
 * lastSynced is kept as a String; each list may be null.
 */
public class QuotaStructures {

    @c_2("last_synced")
    public String lastSynced;

    @c_2("definitions")
    public List<QuotaDefinition> quotaDefinitions;

    @c_2("all_structures")
    public List<Long> allStructures;
}
