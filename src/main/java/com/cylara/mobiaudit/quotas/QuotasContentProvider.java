/*
 * Answers quota calls as read-only content queries: the URI path picks the operation, the
 * selection carries the profile id and the selection arguments carry the call's parameters as
 * strings. query matches the path to a code, turns the string arguments into longs, booleans or
 * nulls, and hands them to the shared QuotaDataSource. The single string that comes back is
 * wrapped in a StringCursor. Write-style calls and unknown paths leave that string null, yet still
 * return a cursor. Insert, update, delete and getType do nothing.
 */
package com.cylara.mobiaudit.quotas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class QuotasContentProvider extends ContentProvider {

    /**
     * Maps each path under the authority to a code from 1 to 15, which the switch in query
     * dispatches on; any other URI matches as NO_MATCH (-1) and falls to the default case.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * One data source per provider instance, created with it and shared by every query.
     */
    private final QuotaDataSource quotaDataSource = new QuotaDataSource();

    static {
        // These path strings must stay in step with the switch codes in query and with the lookup
        // keys QuotasJSStuff appends after the authority.
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getVersion", 1);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getReportData", 2);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "addToComplitionTargetsLocal", 3);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getStructureForSave", 4);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "addToQuotaMatchesNotSynced", 5);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getQuotaTables", 6);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getQuotaTable", 7);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getFamilies", 8);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getQuotaCell", 9);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getQuotaCellStatus", 10);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getQuotaStatus", 11);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getSamplePointStatus", 12);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getQuotaCompleteDefinitionAndProgress", 13);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getQuotaLevel", 14);
        uriMatcher.addURI("com.NEWmobiAudit.quotasCP", "getUpperLevelStatus", 15);
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, and returning true reports the provider as loaded.
        return true;
    }

    /**
     * The selection carries the profile id, the selection arguments carry the call's parameters.
     * Values missing on the JavaScript side arrive as the strings "null" or "undefined".
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String profileId, String[] args, String sortOrder) {
        // Holds the one string result; it stays null for codes 3 and 5 and for unmatched paths, so
        // those cursors carry null.
        String version = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                version = this.quotaDataSource.getVersion(profileId);
                break;
            case 2:
                // A missing date format arrives as "null" or "undefined" and becomes null. For
                // example, args {"42", "pane", "null"} gives getReportData(profileId, 42L, "pane", null).
                version = this.quotaDataSource.getReportData(
                        profileId,
                        Long.parseLong(args[0]),
                        args[1],
                        "null".equals(args[2]) || "undefined".equals(args[2]) ? null : args[2]
                );
                break;
            // Only the exact string "true" in args[4] gives true; "True", "null" or anything else
            // gives false.
            case 3:
                this.quotaDataSource.addToComplitionTargetsLocal(
                        profileId,
                        args[0],
                        args[1],
                        args[2],
                        args[3],
                        "true".equals(args[4])
                );
                break;
            case 4:
                // args[0] must be a decimal long, or Long.parseLong throws NumberFormatException
                // out of query; args[1] gets the same "null"/"undefined" to null mapping as the
                // date format above.
                version = this.quotaDataSource.getStructureForSave(profileId, Long.parseLong(args[0]),
                        "null".equals(args[1]) || "undefined".equals(args[1]) ? null : args[1]);
                break;
            case 5:
                addQuotaMatchesNotSynced(profileId, args);
                break;
            case 6:
                String quotaTables = getQuotaTables(profileId, args);
                version = quotaTables;
                break;
            case 7:
                String quotaTable = getQuotaTable(profileId, args);
                version = quotaTable;
                break;
            case 8:
                version = getFamilies(profileId, args);
                break;
            case 9:
                String quotaCell = getQuotaCell(profileId, args);
                version = quotaCell;
                break;
            case 10:
                String status = getQuotaCellStatus(profileId, args);
                version = status;
                break;
            case 11:
                String quotaStatus = getQuotaStatus(
                        profileId,
                        args
                );
                version = quotaStatus;
                break;
            case 12:
                String samplePointStatus = getSamplePointStatus(profileId, args);
                version = samplePointStatus;
                break;
            case 13:
                String completeDefinitionAndProgress = getQuotaCompleteDefinitionAndProgress(profileId, args);
                version = completeDefinitionAndProgress;
                break;
            case 14:
                String quotaLevel = getQuotaLevel(profileId, args);
                version = quotaLevel;
                break;
            case 15:
                String upperLevelStatus = getUpperLevelStatus(profileId, args);
                version = upperLevelStatus;
                break;
            default:
                break;
        }
        // A cursor is returned on every path, including when version is null.
        return new StringCursor(version);
    }

    private void addQuotaMatchesNotSynced(String profileId, String[] args) {
        quotaDataSource.addToQuotaMatchesNotSynced(
                profileId,
                args[0],
                args[1],
                args[2],
                args[3],
                "true".equals(args[4]),
                args[5]
        );
    }

    private String getFamilies(String profileId, String[] args) {
        return quotaDataSource.getFamilies(profileId, Long.parseLong(args[0]));
    }

    private String getQuotaCell(String profileId, String[] args) {
        // "current" also maps to null here, besides "null" and "undefined"; for example, args
        // {"7", "3", "T1", "current"} gives getQuotaCell(profileId, 7L, 3L, "T1", null).
        String family = "null".equals(args[3]) || "undefined".equals(args[3]) || "current".equals(args[3]) ? null : args[3];
        return quotaDataSource.getQuotaCell(profileId, Long.parseLong(args[0]), Long.parseLong(args[1]), args[2], family);
    }

    private String getQuotaCellStatus(String profileId, String[] args) {
        return quotaDataSource.getQuotaCellStatus(profileId, args[0], Long.parseLong(args[1]));
    }

    private String getQuotaCompleteDefinitionAndProgress(String profileId, String[] args) {
        return quotaDataSource.getQuotaCompleteDefinitionAndProgress(
                profileId,
                Long.parseLong(args[0]),
                Long.parseLong(args[1]),
                Long.parseLong(args[2]),
                "true".equals(args[3])
        );
    }

    private String getQuotaLevel(String profileId, String[] args) {
        return quotaDataSource.getQuotaLevel(profileId, Long.parseLong(args[0]));
    }

    private String getQuotaStatus(String profileId, String[] args) {
        // args[0] to args[2] must parse as longs, while args[3] and args[4] may be absent; for
        // example, {"1", "2", "3", "undefined", "F"} gives getQuotaStatus(profileId, 1L, 2L, 3L,
        // null, "F").
        return quotaDataSource.getQuotaStatus(
                profileId,
                Long.parseLong(args[0]),
                Long.parseLong(args[1]),
                Long.parseLong(args[2]),
                !"null".equals(args[3]) && !"undefined".equals(args[3]) ? Long.parseLong(args[3]) : null,
                !"null".equals(args[4]) && !"undefined".equals(args[4]) ? args[4] : null
                );
    }

    private String getSamplePointStatus(String profileId, String[] args) {
        return quotaDataSource.getSamplePointStatus(
                profileId,
                Long.parseLong(args[0]),
                Long.parseLong(args[1]),
                Long.parseLong(args[2]),
                "true".equals(args[3])
        );
    }

    private String getQuotaTable(String profileId, String[] args) {
        // The family id is optional: for example, args {"5", "null", "2"} gives
        // getQuotaTable(profileId, "5", null, 2L), while any other non-numeric args[1] throws
        // NumberFormatException.
        Long fam = "null".equals(args[1]) || "undefined".equals(args[1]) ? null : Long.parseLong(args[1]);
        return quotaDataSource.getQuotaTable(profileId, args[0], fam, Long.parseLong(args[2]));
    }

    private String getQuotaTables(String profileId, String[] args) {
        // Same optional family id as in getQuotaTable, with no third argument.
        Long fam = "null".equals(args[1]) || "undefined".equals(args[1]) ? null : Long.parseLong(args[1]);
        return quotaDataSource.getQuotaTables(profileId, args[0], fam);
    }

    private String getUpperLevelStatus(String profileId, String[] args) {
        return quotaDataSource.getUpperLevelStatus(profileId, Long.parseLong(args[0]), Long.parseLong(args[1]), Long.parseLong(args[2]), "true".equals(args[3]));
    }

    @Override
    public String getType(Uri uri) {
        // The provider serves only query, so it reports no MIME type, insert returns no URI, and
        // delete and update report zero rows.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
