/*
 * Two public fields naming the property by id and by name, each with a getter and no setter.
 */
package com.cylara.mobiaudit.dao;

/** Which custom property a survey question reads or fills. */
public class CustomPropertyMapping {
    public String propertyId;
    public String propertyName;

    public String getPropertyId() {
        return propertyId;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
