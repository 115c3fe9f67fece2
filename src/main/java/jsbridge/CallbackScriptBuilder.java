package jsbridge;

import callbacks.CallbackScript;

/** The page's answer to a bridge call: MobiAuditCallback(id, results...). */
public final class CallbackScriptBuilder {
    private CallbackScriptBuilder() {}

    public static String build(int callbackId, Object... results) {
        return CallbackScript.build(callbackId, results);
    }
}
