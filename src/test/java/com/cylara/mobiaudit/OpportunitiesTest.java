/*
 * Runs the opportunities feature end to end under Robolectric against a stub survey server. A
 * signed-in user with fine location granted and a GPS fix in place opens the list from the drawer
 * and sees one entry. The user then opens that entry's summary page, applies for it, and finds the
 * reloaded list empty. The list load, logo fetch, summary download and upload all finish off the
 * test thread, so each step either idles the main looper or polls with idleUntil. The test also
 * checks that a failed summary download is retried, and that an apply result with no selected row
 * still ends in a toast.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.opportunities.OppsSummaryJSStaff;
import com.cylara.mobiaudit.opportunities.OpportunityListFragment;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.opportunities.OpportunitySummaryFragment;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class OpportunitiesTest {
    private SurveyServer server;
    private MobiAudit main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        AppTestSupport.signIn("anna");
        // The permission and the last known fix are both in place before the activity is built, so
        // anything it reads while starting already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.78);
        here.setLongitude(-89.65);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        main = AppTestSupport.start(MobiAudit.class);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }

    @Test
    public void nearbyOpportunityIsListedSummarisedAndAppliedFor() throws Exception {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Position 4 is taken to be the opportunities entry; if the drawer order changes, the cast
        // of currentFragment below fails with a ClassCastException.
        drawer.performItemClick(null, 4, 4);
        // Idling lets the fragment transaction commit, so currentFragment is the list before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        OpportunityListFragment list = (OpportunityListFragment) main.currentFragment;
        // Both conditions are needed: the adapter may still be empty when loading starts, and a
        // non-empty adapter alone does not prove the load has ended.
        idleUntil(() -> !OpportunityManager.getInstance().isLoading() && list.getListAdapter().getCount() > 0);
        assertEquals(1, list.getListAdapter().getCount());
        // A hidden empty view confirms the list is showing the adapter's row and not the
        // placeholder.
        assertEquals(android.view.View.GONE, list.getView().findViewById(android.R.id.empty).getVisibility());
        MailboxRow row = (MailboxRow) list.getListAdapter().getItem(0);
        assertEquals("o1", row.getSurveyInstanceId());
        android.view.View rowView = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("Bakery check", ((TextView) rowView.findViewById(R.id.title)).getText().toString());
        // Waits until the manager holds a logo for the row, so no logo fetch is still running when
        // the row is clicked.
        idleUntil(() -> OpportunityManager.getInstance().getLogo(row) != null);

        list.onClick(rowView);
        shadowOf(Looper.getMainLooper()).idle();
        OpportunitySummaryFragment summary = (OpportunitySummaryFragment) main.currentFragment;
        WebView web = summary.getView().findViewById(R.id.summary_webview);
        assertEquals("file:///android_asset/www/opportunities/oppsSummary.html", shadowOf(web).getLastLoadedUrl());
        // The bridge object the page reaches under the name "MobiAudit"; the test calls its
        // methods directly, as the page script would.
        OppsSummaryJSStaff page = (OppsSummaryJSStaff) shadowOf(web).getJavascriptInterface("MobiAudit");
        // a download that fails is not kept, so the next call asks the server again
        com.cylara.mobiaudit.dao.Profile anna = page.profile;
        // The replacement profile keeps the same id, so only its server address differs and the
        // download fails.
        page.profile = new com.cylara.mobiaudit.dao.Profile("anna", "secret", "https://demo.audithost.example/gone");
        page.profile.setId(anna.getId());
        page.getSummaryXML();
        // summaryLoaded is evaluated even after the failed attempt, which makes it the signal that
        // this attempt is over.
        idleUntil(() -> "javascript:summaryLoaded()".equals(shadowOf(web).getLastLoadedUrl()));
        // With the real profile back, the second call must reach the server; finding the summary
        // text proves nothing from the failure was kept.
        page.profile = anna;
        page.getSummaryXML();
        idleUntil(() -> page.getTheSummaryString() != null && page.getTheSummaryString().contains("Buy a loaf"));

        summary.getView().findViewById(R.id.apply_btn).performClick();
        // The apply button starts the next activity for a result from main, and the instance id
        // travels as an extra.
        Intent apply = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("o1", apply.getStringExtra("EXTRAKEY_INSTANCE_ID"));
        ApplyActivity applying = AppTestSupport.start(ApplyActivity.class, apply);
        ((EditText) applying.findViewById(R.id.apply_comment)).setText("Mornings suit me");
        applying.findViewById(R.id.apply_send).performClick();
        idleUntil(applying::isFinishing);
        // The stub server records each application as the instance id, one space, then the
        // comment.
        assertEquals("o1 Mornings suit me", server.applications.get(0));

        // Handing ApplyActivity's result back to main is what marks the current opportunity as
        // applied.
        shadowOf(main).receiveResult(apply, Activity.RESULT_OK, shadowOf(applying).getResultIntent());
        assertTrue(AppContext.currentOpportunity.getApplyed());
        drawer.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> !OpportunityManager.getInstance().isLoading());
        // After applying, the reloaded list holds no rows.
        assertEquals(0, ((OpportunityListFragment) main.currentFragment).getListAdapter().getCount());

        // an apply result that comes back to a restarted app, which no longer knows the row
        OpportunityListFragment.selectedRow = null;
        // Only the request code, RESULT_OK and the success extra are given; with selectedRow null,
        // the fragment still has to show the sent message.
        main.currentFragment.onActivityResult(34449, Activity.RESULT_OK, new Intent().putExtra("EXTRAKEY_SUCCESS", true));
        assertEquals("Your application was sent.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
