/*
 * Checks the page's dataset calls in survey s6 after a first sync. It covers reading and filtering
 * a downloaded CSV resource, loading it into the profile's database and querying it with SQL. It
 * also covers upgrading an old dataset database, and changing a raw dataset whose changes go up
 * with the next sync. Raw dataset calls answer asynchronously with MobiAuditCallback(code, ok,
 * result), so callback() runs a call and then waits for the script carrying that code.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class DatasetsTest {
    private SurveyServer server;
    private MobiAudit main;
    private SurveyActivity screen;
    private MobiAuditJSStuff page;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        AppTestSupport.signIn("anna");
        main = AppTestSupport.start(MobiAudit.class);
        // Synced before the survey opens, so the resources and datasets the tests read are present
        // locally.
        AppTestSupport.sync(main);
        screen = AppTestSupport.openSurvey(main, "anna", "s6");
        page = (MobiAuditJSStuff) shadowOf((WebView) screen.findViewById(R.id.survey_web_view)).getJavascriptInterface("MobiAudit");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }


    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) screen.findViewById(R.id.survey_web_view)).getLastEvaluatedJavascript();
    }

    /** Runs a raw dataset call and waits for its page callback. */
    private String callback(int code, Runnable call) throws InterruptedException {
        call.run();
        // The code must differ from one call to the next; otherwise an earlier answer still held
        // as the last script would end the wait.
        idleUntil(() -> lastScript() != null && lastScript().startsWith("MobiAuditCallback(" + code + ","));
        return lastScript();
    }

    /** A filter as the page sends it: the parsed expression "column op value". */
    private static String is(String column, String op, String value) {
        // Builds the expression tree the page sends. For example, is("visits", ">", "4") gives a
        // BinaryExpression of Identifier visits and Literal 4. The value is inserted as JSON, so
        // strings must carry their own quotes, as in "\"S1\"".
        return "{\"type\":\"BinaryExpression\",\"operator\":\"" + op + "\",\"left\":{\"type\":\"Identifier\",\"name\":\""
                + column + "\"},\"right\":{\"type\":\"Literal\",\"value\":" + value + "}}";
    }

    @Test
    public void downloadedFileResourceIsReadFilteredAndLoadedIntoTheProfilesDatabase() {
        assertTrue(page.getResources().contains("\"originalFilename\":\"stores.csv\""));
        // The filter maps a column index to a value: {"1":"Springfield"} keeps the rows whose
        // second column is Springfield, here S1 and S3.
        assertEquals("[[\"S1\",\"Springfield\",\"North\"],[\"S3\",\"Springfield\",\"South\"]]",
                page.readCSVResource("stores.csv", "{\"1\":\"Springfield\"}"));

        // The same filter form on column 2 leaves the 2 South rows in table south, which the count
        // confirms.
        assertEquals("ok", page.dbLoadCSV("stores.csv", "{\"2\":\"South\"}", "south"));
        assertEquals("[[2]]", page.dbExec("SELECT count(*) FROM south"));
        // Datasets from the sync are tables named by their id, quoted as "D2".
        assertEquals("[[\"milk\",1.2]]", page.dbExec("SELECT * FROM \"D2\" WHERE item = 'milk'"));

        assertTrue(page.viewResource("stores.csv"));
        android.content.Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/csv", view.getType());
        // The file is offered to other apps through the app's content provider with type text/csv.
        assertEquals("com.cylara.mobiaudit.provider", view.getData().getAuthority());
    }

    @Test
    public void firstVersionDatabaseIsUpgradedWithItsStatuses() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        AppTestSupport.profile("bert", "secret");
        // Makes the dataset database for the second profile directly with plain SQLite: version 1,
        // a table with a status column and no mobiauditDatasetStatus column.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bertrawDatasets"), null);
        old.execSQL("CREATE TABLE \"D9\" (store, status)");
        old.execSQL("INSERT INTO \"D9\" VALUES ('S1', 'updated')");
        old.setVersion(1);
        old.close();

        // Opening it through RawDatasetDatabase must upgrade it and carry the old status values
        // into mobiauditDatasetStatus.
        net.sqlcipher.Cursor c = new app.storage.RawDatasetDatabase(app, "bert").openWritable()
                .rawQuery("SELECT mobiauditDatasetStatus FROM \"D9\"", null);
        assertTrue(c.moveToFirst());
        assertEquals("updated", c.getString(0));
        c.close();
    }

    @Test
    public void rawDatasetIsChangedOnThePageAndTheChangesGoUpWithTheNextSync() throws Exception {
        String busy = callback(1, () -> page.rawDatasetSelect(1, "visits", is("visits", ">", "4"), "store"));
        // With visits > 4, S2 is returned and S1 is not.
        assertTrue(busy, busy.startsWith("MobiAuditCallback(1, true, ") && busy.contains("S2") && !busy.contains("S1"));
        assertEquals("MobiAuditCallback(2, true, \"true\");",
                callback(2, () -> page.rawDatasetInsert(2, "visits", "{\"store\":\"S9\",\"visits\":1}")));
        assertEquals("MobiAuditCallback(3, true, 1);",
                callback(3, () -> page.rawDatasetUpdate(3, "visits", "{\"visits\":7}", is("store", "==", "\"S1\""))));
        assertEquals("MobiAuditCallback(4, true, 1);",
                callback(4, () -> page.rawDatasetDelete(4, "visits", is("store", "==", "\"S2\""))));
        assertTrue(callback(5, () -> page.rawDatasetSelect(5, "visits", "", "store desc")).contains("S9"));
        // A dataset that does not exist answers with ok false.
        assertTrue(callback(6, () -> page.rawDatasetSelect(6, "nothing", "", "")).startsWith("MobiAuditCallback(6, false"));
        assertEquals("MobiAuditCallback(8, true, \"[\\\"store\\\",\\\"visits\\\"]\");", callback(8, () -> page.rawDatasetGetColumns(8, "visits")));
        assertTrue(callback(9, () -> page.rawDatasetTestInsert(9, "speed", 50)).startsWith("MobiAuditCallback(9, true"));

        AppTestSupport.sync(main);
        // The inserted S9, the updated S1 and the deleted S2 all go up as one patch for D1.
        // Afterwards S2 is still gone, so the select answers with the empty list "[]".
        assertEquals(1, server.datasetPatches.size());
        String patch = server.datasetPatches.get(0);
        assertTrue(patch, patch.startsWith("D1 ") && patch.contains("S9") && patch.contains("S1") && patch.contains("S2"));
        String after = callback(7, () -> page.rawDatasetSelect(7, "visits", is("store", "==", "\"S2\""), ""));
        assertTrue(after + patch, after.contains("\"[]\""));
    }
}
