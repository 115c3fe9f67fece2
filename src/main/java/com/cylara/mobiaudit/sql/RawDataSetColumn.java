/*
 * Immutable description of a raw dataset column. The id is stored, but only the name and type have
 * getters.
 */
package com.cylara.mobiaudit.sql;

/** A column of a downloaded raw dataset: the server's column id, its name and SQL type. */
public class RawDataSetColumn {
    private final int id;
    private final String name;
    private final String type;

    public RawDataSetColumn(int id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
