package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import w1.c_2;

/**
 * One cell of a quota structure. cellDefinitions may be null or empty.
 */
public class CellStructure {

    @c_2("definition")
    public List<CellDefinition> cellDefinitions;

    @c_2("cell_id")
    public long cellId;

    @c_2("gr_idx")
    public long groupIndex;

    @c_2("name_min")
    public String name;

    @c_2("name_max")
    public String nameMax;
}
