/*
 * Gson target for one text row, with localization, language, protoId, and question and answer
 * names and texts. The JSON key q_name, not the field name qustionName, is what binds the data.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class ObjectsFullText {

    @SerializedName("loc")
    public String localization;

    @SerializedName("proto_id")
    public long protoId;

    @SerializedName("lang")
    public String language;

    @SerializedName("q_name")
    public String qustionName;

    @SerializedName("a_name")
    public String answerName;

    @SerializedName("q_text")
    public String questionText;

    @SerializedName("a_text")
    public String answerText;
}
