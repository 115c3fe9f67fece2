/*
 * Gives bridges their one way into the page: running a script in it.
 */
package jsbridge;

/** The screen that owns a bridge's page: it runs scripts in the page on the UI thread. */
public interface BridgeHost {
    void runJavascript(String script);
}
