package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * A target row of a quota report (QuotaReportResult); its fields come with the report.
 */
public class QuotaReportTargets {
}
