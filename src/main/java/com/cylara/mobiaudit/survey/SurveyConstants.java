package com.cylara.mobiaudit.survey;

/**
 * Final and empty: it declares no constants and cannot be subclassed.
 */
public final class SurveyConstants {
}
