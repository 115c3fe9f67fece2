/*
 * Gives page JavaScript in a WebView a set of quota calls, each of which turns its arguments into
 * strings and passes them with a lookup key to callQuotaWebInterface. That method queries the
 * quotas content provider on a background thread, with the profile id as the selection, and reads
 * the first column of the first row. Back on the main thread, it answers through
 * executeOSMCallback with a success flag and either the result or the formatted error. Most calls
 * read the survey stored by setSurvey, so it must be set before they run. The two write calls
 * instead look their survey up in the profile's inbox by id.
 */
package com.cylara.mobiaudit.quotas;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import errors.ExceptionFormatter;

public class QuotasJSStuff {
    private final Context context;
    private final Profile profile;
    private Survey survey;
    private final WebView webView;


    public QuotasJSStuff(final Context context, final Profile profile, WebView webView) {
        this.context = context;
        this.profile = profile;
        this.webView = webView;
    }


    /**
     * Queries the quotas content provider off the main thread and reports the result to the page's callback.
     */
    private void callQuotaWebInterface(final int callbackId, final String contentProviderLookupKey, final String... args) {
        // error and result are written in doInBackground and read in onPostExecute. The thread
        // pool executor lets several calls run at once, so their callbacks may arrive in any
        // order.
        new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... params) {
                // try-with-resources closes the cursor, and any exception from the query or from
                // reading it is kept as the error instead of crashing the worker thread.
                try (Cursor c = QuotasJSStuff.this.context.getContentResolver().query(Uri.parse("content://com.NEWmobiAudit.quotasCP/" + contentProviderLookupKey), null, QuotasJSStuff.this.profile.getId(), args, null)) {
                    // The provider's cursor holds a single value, so moving to the first row and
                    // reading column 0 gets the whole result.
                    c.moveToNext();
                    this.result = c.getString(0);
                    return null;
                } catch (Exception ex) {
                    this.error = ex;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread, which is where the WebView callback
                // script must run.
                if (this.error != null) {
                    QuotasJSStuff.this.executeOSMCallback(callbackId, false, ExceptionFormatter.format(this.error));
                } else {
                    QuotasJSStuff.this.executeOSMCallback(callbackId, true, this.result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @JavascriptInterface
    public void getVersion(int callbackId) {
        // Sends a one-element array holding null; the provider's getVersion case never reads args.
        callQuotaWebInterface(callbackId, "getVersion", new String[1]);
    }

    @JavascriptInterface
    public void getReportData(int callbackId, long surveyServerId, String paneType, String dateFormat) {
        // Concatenating with "" turns a null dateFormat into "null", which the provider maps back
        // to null.
        callQuotaWebInterface(callbackId, "getReportData", Long.valueOf(surveyServerId) + "", paneType + "", dateFormat + "");
    }

    @JavascriptInterface
    public void addToComplitionTargetsLocal(int callbackId, String surveyId, boolean status) {
        // Looks the survey up in this profile's inbox by id, then sends its server id, client id,
        // family id and location id in the order the provider's case 3 reads them.
        Survey locSurvey = InboxStore.getInstance().getInbox(this.profile.getId()).getSurveyById(surveyId);
        callQuotaWebInterface(callbackId, "addToComplitionTargetsLocal", locSurvey.getServerID(), locSurvey.getClientID(), locSurvey.getFamilyID(), locSurvey.getMystLocationID(), status+"");
    }

    @JavascriptInterface
    public void getStructureForSave(int callbackId, String clientId, String familyName) {
        callQuotaWebInterface(callbackId, "getStructureForSave", clientId+"", familyName+"");
    }


    @JavascriptInterface
    public void addToQuotaMatchesNotSynced(final int callbackId, String clientId, final boolean quota_matches, final String dataJSON) {
        Survey csSurvey = InboxStore.getInstance().getInbox(this.profile.getId()).getSurveyById(clientId);
        // The clientId the page passed is sent as args[0], followed by the looked-up survey's own
        // client id, family id and location id, the match flag and the JSON data.
        callQuotaWebInterface(callbackId, "addToQuotaMatchesNotSynced", clientId, csSurvey.getClientID(), csSurvey.getFamilyID(), csSurvey.getMystLocationID(), quota_matches+"", dataJSON);
    }


    @JavascriptInterface
    public void getQuotaTables(int callbackId) {
        // A null family id becomes the string "null", which the provider's getQuotaTables turns
        // back into a null family.
        callQuotaWebInterface(callbackId, "getQuotaTables", ""+survey.getClientID(), ""+survey.getFamilyID());
    }

    @JavascriptInterface
    public void getQuotaTable(int callbackId, int cimeLine) {
        // The int cimeLine travels as a string and is parsed by the provider as args[2] with
        // Long.parseLong.
        callQuotaWebInterface(callbackId, "getQuotaTable", ""+survey.getClientID(), ""+survey.getFamilyID(), ""+cimeLine);
    }

    @JavascriptInterface
    public void getFamilies(int callbackId) {
        callQuotaWebInterface(callbackId, "getFamilies", ""+survey.getClientID());
    }

    @JavascriptInterface
    public void getQuotaCell(int callbackId, String table, String familyName, boolean flag) {
        // Before sending, a missing or "current" family name is replaced with the current survey's
        // unescaped family name.
        if ("null".equals(familyName) || "undefined".equals(familyName) || "current".equals(familyName)) {
                familyName = survey.getFamilyNameUnescaped();
        }
        callQuotaWebInterface(callbackId, "getQuotaCell", ""+survey.getClientID(), ""+ survey.getMystLocationID(), table, ""+familyName, ""+flag);
    }

    @JavascriptInterface
    public void getQuotaCellStatus(int callbackId, String cellId) {
        callQuotaWebInterface(callbackId, "getQuotaCellStatus", ""+cellId, ""+ survey.getFamilyID());
    }

    @JavascriptInterface
    public void getQuotaStatus(int callbackId, String surveyId, String familyName) {
        // A surveyId of "null" or "undefined" is allowed and reaches the data source as null; any
        // other value must parse as a long.
        callQuotaWebInterface(callbackId, "getQuotaStatus", ""+ survey.getClientID(), ""+survey.getMystLocationID(), ""+survey.getFamilyID(), ""+ surveyId, ""+familyName);
    }

    @JavascriptInterface
    public void getUpperLevelStatus(int callbackId, boolean isUpperLevel) {
        // The boolean travels as "true" or "false", and the provider checks for exactly "true".
        callQuotaWebInterface(callbackId, "getUpperLevelStatus", ""+survey.getClientID(), ""+ survey.getMystLocationID(), ""+ survey.getFamilyID(), ""+isUpperLevel);
    }

    @JavascriptInterface
    public void getSamplePointStatus(int callbackId, boolean isUpperLevel) {
        callQuotaWebInterface(callbackId, "getSamplePointStatus", ""+survey.getClientID(), ""+ survey.getMystLocationID(), ""+ survey.getFamilyID(), ""+isUpperLevel);
    }

    @JavascriptInterface
    public void getQuotaCompleteDefinitionAndProgress(int callbackId, boolean quotaTables) {
        callQuotaWebInterface(callbackId, "getQuotaCompleteDefinitionAndProgress", ""+survey.getClientID(), ""+ survey.getMystLocationID(), ""+ survey.getFamilyID(), ""+quotaTables);
    }

    @JavascriptInterface
    public void getQuotaLevel(int callbackId) {
        callQuotaWebInterface(callbackId, "getQuotaLevel", ""+survey.getClientID());
    }

    public void executeOSMCallback(int callbackId, Object... commandAttributes) {
        // Builds a script that calls the page's callback with this id and attributes, then runs it
        // in the WebView; callers pass the success flag first.
        jsbridge.WebViewScriptRunner.run(webView, callbacks.CallbackScript.build(callbackId, commandAttributes));
    }


    /**
     * Must be called before any call that reads survey, which covers every quota call here except
     * getVersion, getReportData, getStructureForSave and the two inbox-based write calls.
     */
    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public Survey getSurvey() {
        return this.survey;
    }
}
