/*
 * Public fields filled once by the constructor. id is an int here, while CustomProperty keeps its
 * id as a String, so converting between the two needs a parse or a format.
 */
package com.cylara.mobiaudit.dao;

/** A custom property of a survey as the page reads it. */
public class InboxAPICustomProperty {
    public int id;
    public String value;
    public String surveyId;
    public String name;

    public InboxAPICustomProperty(int id, String value, String surveyId, String name) {
        this.id = id;
        this.value = value;
        this.surveyId = surveyId;
        this.name = name;
    }
}
