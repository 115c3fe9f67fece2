/*
 * Checks that the geofencing preference starts and stops GeoFencingService. A location near an
 * opportunity must raise a notification whose tap leads to the opportunity list, and boot must
 * restart the service only while the preference is on. setUp signs in, grants fine location
 * permission and commits "on" for the preference. The tests then call the service and receivers
 * directly, with the intents the app produced.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.opportunities.OpportunityListFragment;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFancingAutoStartBootReceiver;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingNotificationDeletedBroadcastReceiver;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoFencingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signIn("anna");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit writes the value synchronously, so it is in place before the activity or
        // receivers read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "on").commit();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void settingStartsTheSearchWhichAlertsNearAnOpportunityAndLeadsToTheList() throws Exception {
        AppTestSupport.start(MobiAudit.class);
        // With the preference on, starting the main activity starts the service; its start intent
        // is reused to build the service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GeoFencingService.class.getName(), start.getComponent().getClassName());

        // The service is created and given one start command, so it runs as if the system had
        // started it.
        GeoFencingService service = Robolectric.buildService(GeoFencingService.class, start).create().startCommand(0, 1).get();
        service.onLocationChanged(at(39.78, -89.65));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The location is handled asynchronously, so the test waits until notification 12352
        // exists; its text starts with the opportunity's name.
        idleUntil(() -> shadowOf(notifications).getNotification(12352) != null);
        Notification alert = shadowOf(notifications).getNotification(12352);
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Corner Bakery"));
        // a profile update near the same opportunity refreshes the alert without a sound
        service.onProfileUpdate(com.cylara.mobiaudit.model.ProfileManager.getInstance().getProfiles().get(0));
        assertEquals("MA_GEO_FENCING_SILENT", shadowOf(notifications).getNotification(12352).getChannelId());

        // Replaying the saved delete intent into its receiver must set isNotified, a static flag
        // on GeoFencingService.
        new GeoFencingNotificationDeletedBroadcastReceiver().onReceive(app, shadowOf(alert.deleteIntent).getSavedIntent());
        assertTrue(GeoFencingService.isNotified);

        Intent tapped = shadowOf(alert.contentIntent).getSavedIntent();
        MobiAudit main = AppTestSupport.start(MobiAudit.class, tapped);
        // Replaying the tap's saved intent into MobiAudit must open the opportunity list.
        assertTrue(main.currentFragment instanceof OpportunityListFragment);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "off").commit();
        AppTestSupport.start(MobiAudit.class);
        // With the preference off, starting the main activity stops the service instead.
        assertEquals(GeoFencingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheSearchOnlyWhenItIsOn() {
        new GeoFancingAutoStartBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(GeoFencingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "off").commit();
        new GeoFancingAutoStartBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the preference off, boot starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
