/*
 * Shows the summary page of one opportunity in a WebView, loaded from a bundled asset page, and
 * lets the user apply for it from a button or the menu. setProfileAndInstance must be called
 * before onCreateView, because onCreateView looks up the profile and passes the ids to the
 * JavaScript bridge; the ids are static, so every instance shares them. The page calls into
 * OppsSummaryJSStaff, which downloads or reuses the cached summary and then calls showSummary.
 * showSummary tells the page to run summaryLoaded. A successful apply result sets needsRefresh,
 * and the next onResume then opens the opportunities list and starts a sync.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import app.ui.Loadable;
import app.ui.PageTab;

import localization.Localizer;

public class OpportunitySummaryFragment extends Fragment implements PageTab, Loadable {

    private WebView webView; //The web view that displays the HTML 

    private LinearLayout rootLayout; // The root layout

    /**
     * Static, so the values set by setProfileAndInstance outlive any one fragment instance;
     * onCreateView and applyForOpportunity read them.
     */
    private static String profileId; // The id of the profile that was clicked 
    private static String instanceId; // The ID of the opportunity that was clicked 

    /**
     * Set only by a successful apply result and cleared by the next onResume, so the refresh runs
     * once.
     */
    private static boolean needsRefresh = false;


    //The following three fields are used to cache the summary HTML XML file 
    public static String cachedSurveyId; //ID of the opportunity for which the summary was last downloaded 
    /**
     * Written on the background thread by OppsSummaryJSStaff, and may be null after a failed
     * download; the page reads it through getTheSummaryString.
     */
    public static String summaryXml;     // The summary HTML XML file
    public static String cachedProfileId; // The ID of the profile for which the HTMl summary was downloaded 


    private String getMyString(String key){
        return Localizer.getInstance().getString(key);
    }


    /*---Menu option / apply button functionality ------------------------------------------------------------------*/

    //Assign apply text to the menu option
    private void setupMenuTitle(Menu menu){
        menu.findItem(R.id.menu_apply).setTitle(getMyString("R.string.button_apply"));
    }

    //Assign the apply text to the apply button 
    private void setupApplyButton(LinearLayout rootLayout){
        ((Button)rootLayout.findViewById(R.id.apply_btn)).setText(getMyString("R.string.button_apply"));
    }

    //Start activity to apply for the opportunity
    private void applyForOpportunity(){
        // AppContext.currentOpportunity has to be set before the user can apply; an opportunity
        // already marked applied only gets a toast and the apply screen is not opened.
        if(AppContext.currentOpportunity.getApplyed()) {
            Toast.makeText(AppContext.getContext(), getMyString("R.string.oppo_apply_applyed"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Intent myIntent = new Intent(getActivity(), ApplyActivity.class);
        myIntent.putExtra("EXTRAKEY_INSTANCE_ID", instanceId);
        myIntent.putExtra("EXTRAKEY_PROFILE_ID", profileId);
        // Request code 34449 is matched in onActivityResult; the list fragment uses the same code
        // for its own apply flow.
        startActivityForResult(myIntent,34449);
    }

    /*--------------------------------------------------------------------------------------------------------------*/



    @Override
    public String getTitle() {
        return getMyString("R.string.web_survey_summary");
    }

    @Override
    public int getPageId() {
        return 22;
    }


    //Catches the activity result after the apply is over 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that carry the success extra are handled; null data or a result without the
        // extra, as when the apply screen is left with back, is ignored, and resultCode is not
        // checked.
        if (requestCode==34449 && data!=null && data.hasExtra("EXTRAKEY_SUCCESS")){
            MobiAudit mainActivity = (MobiAudit)getActivity();
            //If apply was successful then refresh the panel
            if (data.getBooleanExtra("EXTRAKEY_SUCCESS",false)){
                // Marking the shared opportunity makes a second apply attempt show the
                // already-applied toast.
                AppContext.currentOpportunity.setApplyed(true);
                // The refresh is deferred because onActivityResult runs before the fragment
                // resumes; onResume then switches to the list.
                needsRefresh=true;
                Toast.makeText(mainActivity,getMyString("R.string.oppo_apply_success_toast"),Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.opportunity_summary, menu);
        setupMenuTitle(menu);
    }


    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        AppContext.noteUserActivity();

        // Without this call onCreateOptionsMenu is not invoked and the apply menu item never
        // appears.
        setHasOptionsMenu(true);

        //Set the root linear layout
        rootLayout = (LinearLayout) inflater.inflate(R.layout.opportunity_summary_fragment, container,false);

        //Set the apply button
        setupApplyButton(rootLayout);

        //find the web view
        webView = (WebView) rootLayout.findViewById(R.id.summary_webview);


        Button b = (Button)rootLayout.findViewById(R.id.apply_btn);
        b.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){ 
                applyForOpportunity();
            }
        });

        //retain the fragment across configuration changes
        setRetainInstance(true);

        webView.setInitialScale(100);

        webView.setVerticalScrollBarEnabled(false);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The page is loaded fresh from the asset each time rather than from the WebView cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
        }

        // Scripts in the local file page may not read other files or other origins.
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setAllowFileAccessFromFileURLs(false);
        // Remote debugging is switched on only when the app flag allows it and the platform
        // supports the static switch.
        if (AppContext.isWebDebuggingEnabled() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true); //allow debugging
        }

        // Replaces the WebView's default JavaScript alert and confirm boxes with app dialogs that
        // use localized titles and buttons.
        WebChromeClient wvcc = new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder dialogbox = new AlertDialog.Builder(OpportunitySummaryFragment.this.getActivity());
                dialogbox.setMessage(Html.fromHtml(message))
                        .setCancelable(false)
                        .setNegativeButton(getMyString("R.string.button_ok"), null)
                        .setTitle(getMyString("R.string.title_alert"));
                final Dialog dialog = dialogbox.create();
                dialog.show();
                // The page's alert call waits until result.confirm(); the dialog is not
                // cancelable, so dismissing it through OK is the only way out and always releases
                // the page.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        result.confirm();
                    }});
                // Returning true tells the WebView that the app shows the dialog itself.
                return true;
            }


            //Allow the confirm boxes
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK maps to confirm (the page's confirm returns true) and Cancel to cancel
                // (false); because the dialog is not cancelable, one of the two always resolves
                // the result.
                new AlertDialog.Builder(OpportunitySummaryFragment.this.getActivity())
                        .setTitle(getMyString("R.string.title_confirm"))
                        .setMessage(message)
                        .setPositiveButton(getMyString("R.string.button_ok"), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(getMyString("R.string.button_cancel"), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();



                return true;
            };
        };

        webView.setWebChromeClient(wvcc);


        // The profile is looked up by the static profileId, so setProfileAndInstance must have run
        // first.
        final Profile profile = ProfileManager.getInstance().getProfile(profileId);


        // Add the JavaScript interface used by the summary page
        OppsSummaryJSStaff oppsJsInterface = new OppsSummaryJSStaff();
        // The page sees the bridge as a global object named MobiAudit; only its
        // @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(oppsJsInterface, "MobiAudit");


        // The bridge fields are filled before loadUrl, so the page's scripts find them set when
        // they first call in.
        oppsJsInterface.oppFragment = this;
        oppsJsInterface.profile = profile;
        oppsJsInterface.surveyId = instanceId;
        webView.loadUrl("file:///android_asset/www/opportunities/oppsSummary.html");

        return rootLayout;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_apply) {

            applyForOpportunity();

        }
        // The apply item is handled above and still falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    //On resume, open the opportunities and start syncing if needsRefresh is set
    @Override
    public void onResume() {

        // The flag is cleared before acting so the list is opened and the sync started only once
        // per successful apply.
        if (needsRefresh){
            needsRefresh=false;
            ((MobiAudit)getActivity()).openOpportunities();		
            ((MobiAudit)getActivity()).startAutoSync(true);
        }

        super.onResume();
    }

    //Setup profile and instance ID 
    public void setProfileAndInstance(String _profileId,String _instanceId){
        profileId  = _profileId; 
        instanceId = _instanceId;
    }

    // Tells the page that the summary has been loaded
    public void showSummary(final String summaryXml){
        // Returns quietly when the fragment is detached. runOnUiThread is used because callers run
        // on the bridge thread or in onPostExecute, and WebView calls belong on the UI thread. The
        // page is only signalled; it reads the XML through getTheSummaryString.
        Activity activity = getActivity();
        if (activity==null) return;
        activity.runOnUiThread(new Runnable() {    
            @Override
            public void run() {
                // The view may be gone if the fragment's view was torn down meanwhile.
                if (webView!=null) webView.loadUrl("javascript:summaryLoaded()");
            }
        });
    }

}
