package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.SurveyServer;

/** Shared steps of the app's tests: the stand-in server, waiting for background work, dialogs. */
final class AppTestSupport {
    private AppTestSupport() {}

    static SurveyServer server() throws Exception {
        SurveyServer s = SurveyServer.start();
        s.reset();
        return s;
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static String latestDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
