package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

/** The surveys the inbox shows: SurveyStore keeps it filled with its filtered surveys. */
public class SurveyList extends ArrayList<Survey> {
}
