/*
 * Bridge object that the summary page calls from JavaScript for localized strings, the profile URL
 * and the summary XML. The fragment sets oppFragment, profile and surveyId before the page loads.
 * The page calls getSummaryXML, which reuses the cached XML when both the survey id and the
 * profile id match, or else downloads it behind a progress dialog. Either path ends in
 * showSummary, after which the page reads the XML through getTheSummaryString.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;

import app.ui.LoadingDialog;

import localization.Localizer;

import java.util.Locale;

import util.HtmlText;
import util.HttpClient;

public class OppsSummaryJSStaff {
    OpportunitySummaryFragment oppFragment;
    public Profile profile;
    public String surveyId;
    // Progress dialog used to let user know that something is loading
    private ProgressDialog loadingDialog;


    private String getMyString(String key){
        return Localizer.getInstance().getString(key);
    }


    @JavascriptInterface
    public String getProfileURL() {
        return profile.getUrl();
    }

    //Returns the localized string, or an empty string on error
    @JavascriptInterface
    public String getStringFromRes(String _key){
        // Any failure in the lookup gives the page an empty string instead of an exception.
        try {
            return getMyString(_key); 
        } catch (Exception e){
            return "";
        }

    }

    //Make an AsyncTask to download the summary XML
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void getSummaryXML(){

        // A cache hit needs both ids to match; then there is no dialog and no request.
        if (surveyId.equals(OpportunitySummaryFragment.cachedSurveyId)
                && profile.getId().equals(OpportunitySummaryFragment.cachedProfileId) ) {
            oppFragment.showSummary(OpportunitySummaryFragment.summaryXml);
        } else {
            // The dialog can be cancelled with back but not by touching outside; cancelling also
            // leaves the summary screen through the activity's back handling.
            loadingDialog = LoadingDialog.showProgressDialog(oppFragment.getActivity(), getMyString("R.string.message_loading"));
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);

            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    oppFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MobiAudit)oppFragment.getActivity()).onBackPressed();					
                        }
                    });
                }
            });


            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    HttpClient httpClient = new HttpClient();

                    // Both values are formatted with Locale.US, so the request does not depend on
                    // the device locale.
                    httpClient.setUrl(String.format(Locale.US,"%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s", profile.getUrl(),surveyId));
                    // The credentials are encoded with HtmlText.encode before they go into the
                    // form body, and onlysummary asks for the summary part alone.
                    httpClient.setBody(String.format(Locale.US,"username=%s&password=%s&compressed=false&onlysummary=true", HtmlText.encode(profile.getUsername()), HtmlText.encode(OppsSummaryJSStaff.this.profile.getPassword())));
                    // Runs synchronously on the pool thread; a null result is treated as a failed
                    // download.
                    String summary = httpClient.execute();
                    // The cache is written on the background thread. The ids are stored after the
                    // XML, and only for an answer, so a failed download is tried again.
                    OpportunitySummaryFragment.summaryXml = summary;

                    if (summary != null) {
                        OpportunitySummaryFragment.cachedSurveyId=surveyId;
                        OpportunitySummaryFragment.cachedProfileId = profile.getId();
                    }

                    return summary;
                };

                @Override
                protected void onPostExecute(String result) {
                    //stop the dialog
                    try {
                        // Errors are swallowed in case the dialog is already gone, for example
                        // after it was cancelled.
                        loadingDialog.dismiss();
                        loadingDialog.hide();
                    } catch (Exception e){
                        //do nothing
                    }

                    //call the page load function
                    oppFragment.showSummary(result);

                    super.onPostExecute(result);
                };
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //Returns the summary xml as string
    @JavascriptInterface
    public String getTheSummaryString(){
        // Returns null before any download or after a failed one.
        return OpportunitySummaryFragment.summaryXml;
    }


}
