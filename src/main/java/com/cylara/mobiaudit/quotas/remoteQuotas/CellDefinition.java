/*
 * Gson fills one definition entry of a quota cell from JSON, each field bound to its short JSON
 * key by @SerializedName; a key missing from the JSON leaves its field at the Java default.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class CellDefinition {

      @SerializedName("ord_idx")
      public long orderIndex;

      @SerializedName("hor_idx")
      public long horizontalIndex;

      @SerializedName("q_name")
      public String questionName;

      @SerializedName("a_name")
      public String answerName;

      @SerializedName("fam_id")
      public long familyId;

      @SerializedName("q_text")
      public String questionText;

      @SerializedName("a_text")
      public String answerText;
}
