/*
 * Three private strings, each with a getter and a setter. Nothing checks that id or name is set.
 */
package com.cylara.mobiaudit.dao;

/** A custom property value set on one survey instance. */
public class InstanceCustomProperty {
    private String id;
    private String name;
    private String value;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
