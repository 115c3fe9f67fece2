/*
 * Holds the three strings that identify one survey form of an inbox: its id, its version and its
 * generation version. Each is set and read through plain accessors with no checks, so any of them
 * may be null until set.
 */
package com.cylara.mobiaudit.dao;

/** A survey form ("proto") of an inbox: its id, version and generation. */
public class Proto {
    private String protoSurveyID;
    private String protoSurveyVersion;
    private String generationVersion;

    public String getProtoSurveyID() {
        return protoSurveyID;
    }

    public void setProtoSurveyID(String id) {
        this.protoSurveyID = id;
    }

    public String getProtoSurveyVersion() {
        return protoSurveyVersion;
    }

    public void setProtoSurveyVersion(String version) {
        this.protoSurveyVersion = version;
    }

    public String getGenerationVersion() {
        return generationVersion;
    }

    public void setGenerationVersion(String generation) {
        this.generationVersion = generation;
    }
}
