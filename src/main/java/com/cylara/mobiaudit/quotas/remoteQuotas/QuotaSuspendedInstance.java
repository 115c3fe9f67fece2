package com.cylara.mobiaudit.quotas.remoteQuotas;

import w1.c_2;

/**
 * Primitive ids read 0 when unset; state may be null.
 */
public class QuotaSuspendedInstance {

        @c_2("inst_id")
        public long instanceId;

        @c_2("loc_id")
        public long mystLocationId;

        @c_2("t_id")
        public long targetId;

        @c_2("comp_state")
        public String state;
    }
