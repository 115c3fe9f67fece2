/*
 * Gson target for one quota definition: id, client id, the hlq flag, a one-character type and the
 * CellStructure list read from the key structure.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class QuotaDefinition {

    public long id;

    public boolean hlq;

    public char type;

    @SerializedName("client_id")
    public long clientId;

    @SerializedName("structure")
    public List<CellStructure> cellStructures;

}
