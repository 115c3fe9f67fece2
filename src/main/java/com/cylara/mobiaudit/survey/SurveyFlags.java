package com.cylara.mobiaudit.survey;

/**
 * Final and empty: it declares no flags and cannot be subclassed.
 */
public final class SurveyFlags {
}
