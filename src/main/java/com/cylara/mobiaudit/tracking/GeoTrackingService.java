/*
 * Runs a foreground service that logs device positions into a tracking store opened for the first
 * profile. onCreate loads that profile and stops the service if there is none, if its tracking is
 * marked stopped, or if the store cannot be opened. Otherwise it logs a first sample and goes
 * foreground with a silent notification. onStartCommand then registers the service as the listener
 * of the application's location tracker. Incoming fixes are thinned to one sample per nine
 * minutes. onDestroy logs a last sample, closes the store and stops the tracker; the startPending
 * and stopPending flags tag the first and last samples.
 */
package com.cylara.mobiaudit.tracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import errors.DatabaseException;

import localization.Localizer;

import location.LocationChangeListener;

import notifications.Notifications;

import app.storage.GeoTrackingDatabase;
import app.storage.LocationTrackingStore;

import java.util.ArrayList;
import java.util.Date;

public class GeoTrackingService extends Service implements LocationChangeListener {
    private Profile profile;
    private LocationTrackingStore tracker;
    private Date lastSampleTime;
    private boolean startPending;
    private boolean stopPending;

    /** Starts the service; it stops itself when no profile tracks. */
    public static void reserveStart() {
        // startForegroundService obliges the service to call startForeground soon after it starts;
        // onCreate does so on every path where it does not call stopSelf.
        Context context = AppContext.getContext();
        ContextCompat.startForegroundService(context, new Intent(context, GeoTrackingService.class));
    }

    public static void reserveStop() {
        Context context = AppContext.getContext();
        // Stopping the service runs onDestroy, which logs one final tagged sample before the store
        // is closed.
        context.stopService(new Intent(context, GeoTrackingService.class));
    }

    /**
     * The channel id must match the CHANNEL_ID that onCreate passes to the notification builder.
     * Channels exist only from API 26, so older builds skip this and the builder is given only the
     * id. The sound is cleared so the notification stays silent, and the channel name is the
     * localized message with any "..." removed.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = localize("message_tracking_location").replace("...", "");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("MA_GEO_TRACKING_SILENT", name, importance);
            channel.setSound(null, null);

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private String localize(String key) {
        return Localizer.getInstance().getString(key);
    }

    /**
     * A DatabaseException leaves tracker null, and onCreate treats that as a reason to stop the
     * service.
     */
    private void createTracker() {
        try {
            tracker = GeoTrackingDatabase.open(this, profile);
        } catch (DatabaseException e) {
            tracker = null;
        }
    }

    /**
     * Only the first profile is used, and an empty list leaves profile null. A missing tracking
     * database password is created and saved here, before createTracker opens the store with this
     * profile.
     */
    private void loadProfile() {
        ProfileManager profileManager = ProfileManager.getInstance();
        ArrayList<Profile> profiles = profileManager.getProfiles();
        if (profiles.size() > 0) {
            profile = profiles.get(0);
            if (profile.getGeoTrackingDBPassword() == null) {
                profile.initGeoTrackingDBPassword();
                profileManager.save();
            }
        }
    }

    /**
     * Nothing is logged unless both profile and tracker are set. Ordinary samples get an empty
     * origin. A pending flag is cleared once it is used, so exactly one sample carries "S" or "F";
     * if both flags are set, "F" wins because it is checked second.
     */
    private void recordLocation(Location location) {
        if (profile != null && tracker != null) {
            String origin = "";

            if (startPending) {
                origin = "S";
                startPending = false;
            }
            if (stopPending) {
                origin = "F";
                stopPending = false;
            }

            tracker.logLocation(location, origin, null);
        }
    }

    private void recordCurrentLocation() {
        recordLocation(((MobiAuditApplication) getApplication()).locationTracker.getCurrentLocation());
    }

    @Override
    public void onCreate() {
        // Set before the first recordCurrentLocation so that the opening sample is tagged "S".
        startPending = true;
        // load profile if any
        loadProfile();

        // Clearing profile also makes onStartCommand skip the location request, because stopSelf
        // does not prevent that call.
        if (profile == null || profile.isGeoTrackingIsStoped()) {
            profile = null;
            stopSelf();
            return;
        }

        createTracker();
        if (tracker == null) {
            profile = null;
            stopSelf();
            return;
        }

        recordCurrentLocation();

        String CHANNEL_ID = "MA_GEO_TRACKING_SILENT";
        createChannel();
        Notification notification = new Notifications.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(0L)
                .setSound(null)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(localize("message_tracking_location"))
                .build();
        // From API 34 the location foreground service type must be passed explicitly; 5466 is the
        // notification id used for both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(5466, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(5466, notification);
        }

        super.onCreate();
    }

    /**
     * stopPending is set before the last sample so that the sample is tagged "F". It is logged
     * before close, because recordLocation needs an open store.
     */
    @Override
    public void onDestroy() {
        stopPending = true;

        recordCurrentLocation();
        if (tracker != null) {
            tracker.close();
        }

        AppContext application = (MobiAuditApplication) getApplication();
        // The listener is cleared before stop so that no further fix reaches this destroyed
        // service.
        application.locationTracker.setChangeListener(null);
        application.locationTracker.stop();

        super.onDestroy();
    }

    /**
     * Throttles with a 9 × 60 × 1000 = 540000 ms window. The first fix is always kept because
     * lastSampleTime starts null. With a sample kept at t = 0, a fix at 539999 ms is dropped and
     * one at 540000 ms is kept. The onCreate sample does not set lastSampleTime.
     */
    @Override
    public void onLocationChanged(Location location) {
        Date currentDate = new Date();
        boolean ignorePosition = lastSampleTime != null && currentDate.getTime() - lastSampleTime.getTime() < 9L * 60L * 1000L;
        if (!ignorePosition) {
            lastSampleTime = currentDate;
            recordLocation(location);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // profile is null when onCreate stopped the service, so no updates are requested in that
        // case.
        if (profile != null) {
            AppContext application = (MobiAuditApplication) getApplication();

            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for a fix every 300000 ms (5 minutes) but accepts one every 30000 ms. A
            // displacement of 0 applies no distance filter; onLocationChanged does the real
            // thinning.
            request.setInterval(5 * 60 * 1000L);
            request.setFastestInterval(30 * 1000L);
            request.setSmallestDisplacement(0F);

            application.locationTracker.setLocationRequest(request);
            application.locationTracker.setChangeListener(this);
            application.locationTracker.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
