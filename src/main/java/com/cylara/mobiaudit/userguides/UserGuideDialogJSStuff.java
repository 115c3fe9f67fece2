/*
 * Exposes a bridge to the user guide page's script. Its methods run on the WebView's bridge
 * thread; they report the app version, always report tour mode as enabled, and pass tour requests
 * to the dialog.
 */
package com.cylara.mobiaudit.userguides;

import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.AppContext;

public class UserGuideDialogJSStuff {

    private final UserGuideDialog fragment;

    public UserGuideDialogJSStuff(UserGuideDialog fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public String getVersion() {
        return AppContext.getVersionName();
    }

    @JavascriptInterface
    public void takeATour() {
        fragment.startTour();
    }

    @JavascriptInterface
    public boolean getTourModeEnabled() {
        return true;
    }

}
