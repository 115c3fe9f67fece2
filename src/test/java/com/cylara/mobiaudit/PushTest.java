/*
 * Tests the Firebase messaging service. It covers storing and registering the push token, posting
 * notifications for survey messages and custom messages, showing a message inside the open app,
 * and unregistering once the profile is inactive. The service is built through Robolectric, and
 * its callbacks are called directly with RemoteMessage objects built from key and value pairs.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;
import com.cylara.mobiaudit.model.ProfileManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private SurveyServer server;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        AppTestSupport.signIn("anna");
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.tearDown();
    }

    /**
     * Arguments alternate key then value, so message("a", "b") gives a bundle with a mapped to b.
     * An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(b);
    }

    @Test
    public void pushIdIsRegisteredAndNewSurveysAreAnnounced() throws Exception {
        // The new token is stored where getRegistrationId reads it; the sync that follows sends it
        // to the server.
        service.onNewToken("token-1");
        assertEquals("token-1", MobiAudit.getRegistrationId(RuntimeEnvironment.getApplication()));
        MobiAudit main = AppTestSupport.start(MobiAudit.class);
        AppTestSupport.sync(main);
        assertTrue(server.requests.contains("POST /mobiaudit/RegisterNotification.asp"));

        // The custom notification is posted first, so both notifications exist when their pending
        // intents are compared.
        MyFirebaseMessagingService.showCustomNotification(main, "anna", "Hello", "New briefing", "", "{}");
        service.onMessageReceived(message("survey_title", "Bakery check", "survey_location", "Shop 1", "profile_id", "anna"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is read by the id under which it is posted.
        Notification n = shadowOf(notifications).getNotification(5321);
        // The text joins the survey title and location with " - ".
        assertEquals("Bakery check - Shop 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // each notification keeps its own pending intent, so neither takes the other's extras
        Notification custom = shadowOf(notifications).getNotification(5322);
        assertFalse(custom.contentIntent.equals(n.contentIntent));
        assertTrue(shadowOf(custom.contentIntent).getSavedIntent().getBooleanExtra("EXTRAKEY_BACK_FROM_CUSTOM_NOTIFICATION", false));
    }

    @Test
    public void messagesForTheOpenProfileShowInTheAppAndInactiveProfilesUnregister() throws Exception {
        MobiAudit main = AppTestSupport.start(MobiAudit.class);
        // The gcm.notification keys carry a title and body; with the app open, the message appears
        // as a dialog tagged PUSH_MESSAGE.
        service.onMessageReceived(message("gcm.notification.title", "Hello", "gcm.notification.body", "New briefing",
                "profile_id", "anna"));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shown = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PUSH_MESSAGE");
        assertTrue(shown != null && shown.getDialog().isShowing());

        // The inactive state is saved, so the service sees it when the next message arrives.
        ProfileManager.getInstance().getProfile("anna").setActive(false);
        ProfileManager.getInstance().save();
        service.onMessageReceived(message("survey_title", "Bakery check", "survey_location", "Shop 1", "profile_id", "anna"));
        idleUntil(() -> server.requests.contains("POST /mobiaudit/UnregisterNotification.asp"));
    }
}
