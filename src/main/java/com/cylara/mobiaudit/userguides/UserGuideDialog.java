/*
 * Shows a web page user guide in a dialog whose WebView page script can talk back to the app. The
 * page URL and title are kept in static fields set by newInstance, so the most recent call
 * supplies them to any view created later. onCreateView sizes the content to 85% of the activity
 * window, capped by two dimension resources. It then loads the page with caching off and exposes a
 * UserGuideDialogJSStuff bridge. A configuration change closes the dialog instead of resizing it.
 */
package com.cylara.mobiaudit.userguides;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;

import localization.Localizer;

public class UserGuideDialog extends DialogFragment {

    /**
     * Static and shared by every instance; they are not stored in the fragment's arguments.
     */
    static public String url = "";
    static public String title = "";

    private String getMyString(String key) {
        return Localizer.getInstance().getString(key);
    }

    static public UserGuideDialog newInstance(String u, String t) {
        url = u;
        title = t;
        return (new UserGuideDialog());
    }

    private void setupLayoutStrings(View layout) {
        Button button = layout.findViewById(R.id.btnDismissUserGuideDialog);
        button.setText(getMyString("R.string.button_dismiss"));
    }

    /**
     * The hosting activity must be MobiAudit, or the cast fails. This is reached from page script
     * via UserGuideDialogJSStuff, on the WebView's bridge thread, so the tour is confirmed on the UI
     * thread.
     */
    protected void startTour() {
        MobiAudit main = (MobiAudit)getActivity();
        main.runOnUiThread(main::confirmTourMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Sizing is computed once in onCreateView from the old window size, so the dialog is
        // closed rather than left at stale dimensions.
        dismiss();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppContext.noteUserActivity();

        Dialog dialog = new AppCompatDialog(getActivity(), R.style.ThemeOverlay_AppCompat_Dialog);

        // Do not display the dialog's title as it is up to us to set it dynamically with TextView here below
        View title = dialog.findViewById(R.id.parentPanel);
        if (title != null)
            title.setVisibility(View.GONE);

        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_user_guide, container, false);

        // sizing root dialog layout
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.bottomsheet_version_width);
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.bottomsheet_version_height);

        // Example: a 1080×1920 window gives 918×1632 after the 0.85 factor, which the (int) cast
        // truncates. Each side is then capped by the resource maximum; with a cap of 600×800 the
        // result is 600×800.
        int w = getActivity().getWindow().getDecorView().getWidth();
        int h = getActivity().getWindow().getDecorView().getHeight();

        int maxUsedWidth = (int) (w * 0.85);
        int maxUsedHeight = (int) (h * 0.85);

        int useWidth = maxUsedWidth <= maxWidth ? maxUsedWidth : maxWidth;
        int useHeight = maxUsedHeight <= maxHeight ? maxUsedHeight : maxHeight;

        View bottomSheet = layout.findViewById(R.id.userguidedialog_main);
        bottomSheet.setLayoutParams(new LinearLayout.LayoutParams(useWidth, useHeight));

        setupLayoutStrings(layout);

        TextView titleHeader = layout.findViewById(R.id.title);
        titleHeader.setText(title);

        WebView webView = layout.findViewById(R.id.userguidewebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        int sdkInt = Build.VERSION.SDK_INT;
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Remote debugging of WebView contents is turned on only when the app setting allows it,
        // and only on API 19 or later, where the call exists.
        if (AppContext.isWebDebuggingEnabled() && sdkInt >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // With no cache and a cleared cache, the guide page is fetched again each time the dialog
        // opens.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);

        // Page script reaches getVersion, takeATour and getTourModeEnabled through the object
        // named "MobiAudit".
        webView.addJavascriptInterface(new UserGuideDialogJSStuff(this), "MobiAudit");
        webView.loadUrl(url);

        Button dismiss = layout.findViewById(R.id.btnDismissUserGuideDialog);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return layout;
    }
}
