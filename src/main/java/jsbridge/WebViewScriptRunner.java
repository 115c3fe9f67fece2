/*
 * Posts evaluateJavascript to the WebView's thread, so any thread may call run; the script's
 * result is discarded.
 */
package jsbridge;

import android.webkit.WebView;

/** Runs a script in a page on the WebView's thread. */
public final class WebViewScriptRunner {
    private WebViewScriptRunner() {}

    public static void run(final WebView webView, final String script) {
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
