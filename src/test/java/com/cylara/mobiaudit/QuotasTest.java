/*
 * Tests the quota bridge exposed to the page of a survey opened after a sync. Each bridge method
 * answers later by evaluating MobiAuditCallback with the call's code, a success flag and a
 * payload; answer waits for that script and returns the payload. The test reads synced quota data,
 * adds records the device has not yet synced, and syncs again to check the counts afterwards.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class QuotasTest {
    private MobiAudit main;
    private WebView web;
    private QuotasJSStuff quotas;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signIn("anna");
        main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);
        SurveyActivity screen = AppTestSupport.openSurvey(main, "anna", "s6");
        web = screen.findViewById(R.id.survey_web_view);
        // The bridge object the page reaches under the name "MobiAuditQuotas".
        quotas = (QuotasJSStuff) shadowOf(web).getJavascriptInterface("MobiAuditQuotas");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }


    /** Runs a quota call and answers what its page callback was given (the call must succeed). */
    private String answer(int code, Runnable call) throws Exception {
        call.run();
        // The prefix includes the code, so a callback left over from an earlier call cannot
        // satisfy the wait.
        String prefix = "MobiAuditCallback(" + code + ", ";
        // String.valueOf turns a null result, before any script has run, into the text "null"
        // rather than throwing.
        idleUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(prefix));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(prefix + "true, "));
        // For MobiAuditCallback(4, true, "[...]"); the prefix and the last two characters ");" are
        // cut, and the rest becomes the JSON array [true, "[...]"]. Index 1 is the payload, so the
        // payload must be a JSON string literal.
        return new JSONArray("[" + script.substring(prefix.length(), script.length() - 2) + "]").getString(1);
    }

    @Test
    public void quotaPagesReadTheSyncedQuotasAndTheDevicesRecordsGoUpWithTheNextSync() throws Exception {
        assertTrue(answer(1, () -> quotas.getVersion(1)).startsWith("20"));
        JSONArray families = new JSONArray(answer(2, () -> quotas.getFamilies(2)));
        assertEquals("Bakery", families.getJSONObject(0).getString("name"));
        assertEquals("Dairy", families.getJSONObject(1).getString("name"));
        assertTrue(answer(3, () -> quotas.getStructureForSave(3, "7", "Bakery")).contains("\"q_name\":\"gender\""));

        // Cell "5" read with "current" and false holds one match and is not full.
        JSONObject women = new JSONArray(answer(4, () -> quotas.getQuotaCell(4, "5", "current", false))).getJSONObject(0);
        assertEquals(1, women.getInt("cnt"));
        assertEquals(false, women.getBoolean("full"));

        // A match recorded on cell 501 but not yet synced already makes that cell and the overall
        // quota status full.
        answer(5, () -> quotas.addToQuotaMatchesNotSynced(5, "s6", true, "[501]"));
        assertTrue(new JSONObject(answer(6, () -> quotas.getQuotaCellStatus(6, "501"))).getBoolean("full"));
        JSONObject status = new JSONObject(answer(7, () -> quotas.getQuotaStatus(7, "null", "null")));
        assertTrue(status.getBoolean("full"));

        // The local completion target changes neither total: the sample point stays at 2 and the
        // upper level at 5.
        answer(8, () -> quotas.addToComplitionTargetsLocal(8, "s6", true));
        assertEquals(2, new JSONArray(answer(9, () -> quotas.getSamplePointStatus(9, false))).getJSONObject(0).getInt("comp"));
        assertEquals(5, new JSONArray(answer(10, () -> quotas.getUpperLevelStatus(10, true))).getJSONObject(0).getInt("comp"));

        // After the sync, cell 501 counts 2 and the completion totals are still 2 and 5, so the
        // records sent up are not counted twice.
        AppTestSupport.sync(main);
        JSONObject cell = new JSONObject(answer(11, () -> quotas.getQuotaCellStatus(11, "501")));
        assertEquals(2, cell.getInt("cnt"));
        assertEquals(2, new JSONArray(answer(12, () -> quotas.getSamplePointStatus(12, false))).getJSONObject(0).getInt("comp"));
        assertEquals(5, new JSONArray(answer(13, () -> quotas.getUpperLevelStatus(13, true))).getJSONObject(0).getInt("comp"));
    }
}
