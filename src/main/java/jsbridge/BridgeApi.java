/*
 * Lets native code answer calls from a web page. handle answers at once with the task's result,
 * while handleAsync arms a timeout and expects the task to call respond later. The waiting set of
 * message ids lets respond deliver at most one answer per call, so a reply after the timeout, or a
 * timeout after a reply, is dropped. Answers and events are built as script text and run through
 * the BridgeHost.
 */
package jsbridge;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import errors.ExceptionFormatter;

/**
 * A native API for a page, registered under getName(). Each call carries the page's message id and
 * is answered exactly once through NativeBridge.response(name, id, error, result); events go to
 * NativeBridge.event(name, event, data). A call whose answer does not come within getTimeout() ms
 * is answered with a timeout error.
 */
public abstract class BridgeApi {
    private final BridgeHost host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This set is synchronized because the timeout runs on the main thread while a task may answer
     * from another thread.
     */
    private final Set<Integer> waiting = Collections.synchronizedSet(new HashSet<>());

    protected BridgeApi(BridgeHost host) {
        this.host = host;
    }

    public abstract int getTimeout();

    public abstract String getName();

    public abstract String getVersion();

    public void runOnMainThread(Runnable work) {
        main.post(work);
    }

    /** Answers with what the task returns (JSON text), or with its error. */
    public void handle(int messageId, BridgeTask task) {
        waiting.add(messageId);
        try {
            respond(messageId, null, task.perform());
        } catch (Exception e) {
            respond(messageId, e, null);
        }
    }

    /** The task answers through respond when its work is done. */
    public void handleAsync(final int messageId, BridgeTask task) {
        waiting.add(messageId);
        // The timeout always fires; after a real answer it finds the id gone and does nothing.
        // Example: with getTimeout() at 5000, the page gets "Timeout" 5 s after an unanswered
        // call.
        main.postDelayed(() -> respond(messageId, new Exception("Timeout"), null), getTimeout());
        try {
            task.perform();
        } catch (Exception e) {
            respond(messageId, e, null);
        }
    }

    /** The answer to a call: an error or a JSON result; later answers to the same call are dropped. */
    public void respond(int messageId, Exception error, String json) {
        if (!waiting.remove(messageId)) {
            return;
        }
        Gson gson = new Gson();
        // The name and the error are JSON-quoted so they become valid script strings; json is
        // inserted as it is, so it must already be valid JSON.
        host.runJavascript("if (window.NativeBridge) NativeBridge.response(" + gson.toJson(getName()) + ", " + messageId + ", "
                + (error == null ? "null" : gson.toJson(ExceptionFormatter.format(error))) + ", " + (json == null ? "null" : json) + ");");
    }

    public void sendEvent(String event, String json) {
        Gson gson = new Gson();
        host.runJavascript("if (window.NativeBridge) NativeBridge.event(" + gson.toJson(getName()) + ", " + gson.toJson(event) + ", "
                + (json == null ? "null" : json) + ");");
    }
}
