/*
 * Gson fills one cell of a quota structure, with its cell id, group index, two name strings and
 * its list of CellDefinition entries.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class CellStructure {

    @SerializedName("definition")
    public List<CellDefinition> cellDefinitions;

    @SerializedName("cell_id")
    public long cellId;

    @SerializedName("gr_idx")
    public long groupIndex;

    /**
     * Bound to the JSON key name_min, unlike its partner nameMax below.
     */
    @SerializedName("name_min")
    public String name;

    @SerializedName("name_max")
    public String nameMax;
}
