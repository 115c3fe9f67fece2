/*
 * Calls the NativeMapBridge that the survey's WebView exposes as NativeMapBridgeAPI and checks the
 * JavaScript it sends back. Each bridge method takes a call id and answers it through
 * NativeBridge.response with that id, an error and a result, while taps on native views come back
 * as NativeBridge.event. Setup signs in, opens survey s6 from the main screen and takes the bridge
 * from the shadow WebView.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylara.mobiaudit.survey.SurveyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import nativemap.NativeMapBridge;

@RunWith(RobolectricTestRunner.class)
public class NativeMapTest {
    private SurveyActivity screen;
    private ShadowWebView web;
    private NativeMapBridge map;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signIn("anna");
        MobiAudit main = AppTestSupport.start(MobiAudit.class);
        screen = AppTestSupport.openSurvey(main, "anna", "s6");
        web = shadowOf((WebView) screen.findViewById(R.id.survey_web_view));
        map = (NativeMapBridge) web.getJavascriptInterface("NativeMapBridgeAPI");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }

    /**
     * Idles so the posted evaluateJavascript runs; only the latest script is returned, so each
     * check must follow its call directly.
     */
    private String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    /**
     * error and result are spliced in as JavaScript source, so "null" gives the literal null and a
     * string needs its own quotes.
     */
    private static String answer(int id, String error, String result) {
        return "if (window.NativeBridge) NativeBridge.response(\"NativeMapBridgeAPI\", " + id + ", " + error + ", " + result + ");";
    }

    @Test
    public void everyMapCallAnswersThePageOnceEvenWithoutPlayServices() {
        map.display(1, "{\"top\":10,\"shouldAnimate\":false}");
        // Without Play Services display still answers call 1, with an error naming
        // nativemap.PlayServicesException.
        assertTrue(last(), last().startsWith("if (window.NativeBridge) NativeBridge.response(\"NativeMapBridgeAPI\", 1, \"nativemap.PlayServicesException"));
        map.hide(2, "{\"shouldAnimate\":false}");
        assertEquals(answer(2, "null", "null"), last());
        // hide still hides the map view although the map never showed.
        assertEquals(View.GONE, map.getMapView().getVisibility());
        map.destroy(3);
        assertTrue(last(), last().startsWith("if (window.NativeBridge) NativeBridge.response(\"NativeMapBridgeAPI\", 3, \""));

        // After 11 seconds of looper time the last script still carries id 3, so no delayed answer
        // for an earlier call has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(last(), last().contains(", 3, "));
    }

    @Test
    public void overlayMessagesAndActionButtonsReachThePage() {
        map.addOverlayMessage(4, "{\"message\":\"Saved\",\"type\":\"success\"}");
        assertEquals(answer(4, "null", "null"), last());
        TextView banner = screen.findViewById(R.id.map_error_overlay);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Saved", banner.getText().toString());
        map.removeOverlayMessage(5);
        assertEquals(answer(5, "null", "null"), last());
        assertEquals(View.GONE, banner.getVisibility());

        map.addActionButtons(6, "[{\"id\":\"b1\",\"imageURL\":\"data:image/png;base64,iVBORw0KGgo=\"},"
                + "{\"id\":\"b2\",\"imageURL\":\"logos/shop.png\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout bar = screen.findViewById(R.id.map_action_bar);
        assertEquals(2, bar.getChildCount());
        assertTrue(((android.widget.ImageView) bar.getChildAt(1)).getDrawable() != null);
        bar.getChildAt(0).performClick();
        // A tap sends an ActionButtonTap event carrying the button's id, not a response.
        assertEquals("if (window.NativeBridge) NativeBridge.event(\"NativeMapBridgeAPI\", \"NativeMap.ActionButtonTap\", {\"id\":\"b1\"});", last());
        map.removeActionButtons(7, "[\"b1\", \"b2\"]");
        // Button changes are posted to the main thread, so the bar is checked only after an idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bar.getChildCount());
    }
}
