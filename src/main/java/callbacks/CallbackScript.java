/*
 * Builds a JavaScript call string answering a page: the code, then each result serialized by Gson,
 * so strings arrive quoted and escaped.
 */
package callbacks;

import com.google.gson.Gson;

/** The script that answers a page call: MobiAuditCallback(code, results...) as JSON values. */
public final class CallbackScript {
    private CallbackScript() {}

    public static String build(int code, Object... results) {
        StringBuilder js = new StringBuilder("MobiAuditCallback(").append(code);
        Gson gson = new Gson();
        for (Object r : results) {
            // Code 2 with the results "a" and null yields …(2, "a", null);.
            js.append(", ").append(gson.toJson(r));
        }
        return js.append(");").toString();
    }
}
