package com.cylara.mobiaudit.quotas.remoteQuotas;

import w1.c_2;

/**
 * Plain public fields with no constructor; any long left unset stays 0 and any String stays null.
 */
public class CellDefinition {

      @c_2("ord_idx")
      public long orderIndex;

      @c_2("hor_idx")
      public long horizontalIndex;

      @c_2("q_name")
      public String questionName;

      @c_2("a_name")
      public String answerName;

      @c_2("fam_id")
      public long familyId;

      @c_2("q_text")
      public String questionText;

      @c_2("a_text")
      public String answerText;
}
