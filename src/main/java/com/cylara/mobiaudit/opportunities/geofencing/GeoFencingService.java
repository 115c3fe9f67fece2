/*
 * Runs as a foreground location service that posts a notification when an opportunity loaded by
 * OpportunityManager lies within 3.0 distance units of the device. onStartCommand gives the
 * application's location tracker a LocationRequest and registers this service for its updates.
 * Each update goes through updateGeoFencing, which throttles, cancels an alert the device has
 * moved away from, and then either reloads opportunities around the position via refreshFence or
 * scans the cached list in checkForNearby. Reload results come back through the listener callback
 * onProfileUpdate, which scans again. The current* fields and the static isNotified flag remember
 * the last announced opportunity, so a repeat is posted silently instead of with sound.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import location.LocationChangeListener;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

import localization.Localizer;

import java.text.DecimalFormat;
import java.util.ArrayList;

import geo.GeoUtils;

import androidx.core.app.NotificationCompat;

public class GeoFencingService extends Service implements LocationChangeListener, OpportunityManager.OpportunityListener {


    //region Props
    private OpportunityManager opportunityManager;
    /**
     * Time of the last refreshFence. It is 0 before the first one and is compared against 12 hours
     * in updateGeoFencing.
     */
    private long fenceTimeMillis = 0;
    /**
     * Position of the last accepted move, used to detect small moves; it stays null until the
     * first update passes the throttle.
     */
    Location lastLocation;
    /**
     * Centre of the last opportunity load; moving more than 75.0 from it triggers a new load.
     */
    Location fenceLocation;
    /**
     * Time of the last update that passed the 25 second throttle; 0 means none has passed yet.
     */
    long lastUpdateMillis = 0;
    /**
     * Profile and survey instance ids of the last announced opportunity. Together they decide
     * whether the nearest row is new or a repeat.
     */
    private String currentProfileId;
    /**
     * Row of the last alert, checked on each update so the alert is cancelled once the device is
     * more than 3.0 away.
     */
    private MailboxRow currentRow;
    private String currentSurveyInstanceId;
    /**
     * Keeps at most two decimals, so 1.237 shows as 1.24 and 2.0 as 2.
     */
    DecimalFormat distanceFormat = new DecimalFormat("#.##");
    /**
     * Static and public, so its value is shared beyond this instance. It is reset to false here
     * whenever a different opportunity becomes nearest, and a repeat is only re-posted while it is
     * false.
     */
    public static boolean isNotified = false;


    //endregion


    //region Methods

    private void cancelNotification(){
        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);
        // Uses the same id as notifyOpportunity, so this removes the opportunity alert but not the
        // foreground notification, which has id 5465.
        notificationManager.cancel( 12352);
    }

    private void checkForNearby( Location location ) {

        // No location known yet, nothing to compare against
        if( location == null ) return;

        // Starts above the 3.0 cutoff, so the first row closer than 3.0 always becomes the
        // nearest.
        double minimalDistance = 13.0;

        ArrayList<MailboxRow> oppos = opportunityManager.getOpportunities();
        MailboxRow nearest = null;

        String dbg = "";
        dbg = "FENCING checkForNearBy! count " + oppos.size();

        // Keeps the closest row under 3.0: for rows at 4.0, 2.0 and 1.2 the loop picks the 1.2
        // row. With no row under 3.0, nearest stays null and nothing is posted.
        for( MailboxRow row : oppos ) {


            double distance = GeoUtils.getDistance( new LatLng( location.getLatitude(), location.getLongitude() ), row.getLatLng() );

            if( distance < 3.0 && minimalDistance > distance ) {
                nearest = row;
                minimalDistance = distance;
            }
        }

        if( nearest != null && minimalDistance < 3.0 ) {
            // For the same profile and survey instance as the last alert, the row is re-posted on
            // the silent channel only while isNotified is false; otherwise the current alert is
            // left as it is.
            if ( nearest.getProfileId().equals( currentProfileId ) && nearest.getSurveyInstanceId().equals( currentSurveyInstanceId )) {
                if ( !isNotified )
                {
                    currentRow = nearest;
                    notifyOpportunity( nearest, minimalDistance ,false);
                    dbg = "FENCING checkForNearBy! updated OO" +nearest.getLatLng() ;
                }
            } else {
                // A different opportunity is nearest, so its ids are recorded and it is posted
                // with sound and auto-cancel.
                currentProfileId = nearest.getProfileId();
                currentSurveyInstanceId = nearest.getSurveyInstanceId();
                currentRow = nearest;
                isNotified = false;
                notifyOpportunity( nearest, minimalDistance ,true);
                dbg = "FENCING checkForNearBy! new OO" + nearest.getLatLng() ;
            }
        }
    }

    private void createChannel() {
       // Channels exist only from Android 8. Both channel ids must match the ones passed to
       // NotificationCompat.Builder in onCreate and notifyOpportunity.
       if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            String name = getLocalizedString( "settings_geofence" );

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel( "MA_GEO_FENCING", name, importance );

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel( notificationChannel );
        }
    }

    private void createSilentChannel(){
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            String name = getLocalizedString( "settings_geofence" );

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel( "MA_GEO_FENCING_SILENT", name, importance );

            // No sound makes this a silent channel
            notificationChannel.setSound( null, null );

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel( notificationChannel );
        }
    }

    private String getLocalizedString( String key ) {
        return Localizer.getInstance().getString( key );
    }

    private void refreshFence( Location location ) {

        // These two values are what updateGeoFencing later compares for the 12 hour and 75.0
        // distance refresh rules; location must not be null.
        fenceLocation = location;
        fenceTimeMillis = System.currentTimeMillis();

        // The listener is set before loading so that the manager's onProfileUpdate callback
        // reaches this service and scans the new list.
        opportunityManager.setListener( this );
        opportunityManager.loadOpportunities( new LatLng( location.getLatitude(), location.getLongitude() ) );
    }

    private void updateGeoFencing( Location location ) {


        String dbg = "";

        dbg =  "FENCING updateGeoFancing!" + location.getLatitude() + "/" + location.getLongitude() ;

        long currentTimeMillis = System.currentTimeMillis();


        // Drops any update that arrives less than 25 seconds after the last accepted one, so
        // updates at 0 s, 20 s and 30 s keep only the first and the last. The first update always
        // passes because lastUpdateMillis starts at 0.
        if ( ( lastUpdateMillis > 0 ) && ( currentTimeMillis - lastUpdateMillis ) < 25000L /*throttling*/ )
            return;

        lastUpdateMillis = currentTimeMillis;


        // Cancels the alert once the device is more than 3.0 from the announced row. currentRow is
        // kept, so the cancel repeats on later updates while the device stays away.
        if( currentRow != null ) {

            double distanceNotified = GeoUtils.getDistance( new LatLng( location.getLatitude(), location.getLongitude() ),currentRow.getLatLng() );

            if ( distanceNotified > 3.0 ) {
                dbg = "FENCING distanceNotified: " +distanceNotified + " " + location.getLatitude() + "/" + location.getLongitude()+ " " + currentRow.getLatLng();
                cancelNotification();
            }
        }


        // The checks below run in order and the first match wins. No earlier position, a fence
        // older than 12 hours (43200000 ms), or a move of more than 75.0 from the fence centre
        // each reload opportunities. Otherwise, a move of more than .01 since the last position
        // scans the cached list.
        if( lastLocation == null ) {
            lastLocation = location;
            refreshFence( location );
            return;
        }

        long elapsed = currentTimeMillis - fenceTimeMillis;

        if( elapsed > 43200000L ) {
            lastLocation = location;
            refreshFence( location );
            return;
        }

        double distanceFence = GeoUtils.getLocationDistance( location, fenceLocation );

        if( distanceFence > 75.0 ) {
            lastLocation = location;
            refreshFence( location );
            return;
        }

        double distance = GeoUtils.getLocationDistance( location, lastLocation );

        // Smaller moves change nothing, and lastLocation is not updated, so several small steps
        // add up until together they pass .01.
        if( distance > .01 ) {
            lastLocation = location;
            dbg = "FENCING moved, check cache! distance " + distance;
            checkForNearby( lastLocation );
            return;
        }
    }

    private void notifyOpportunity( MailboxRow nearest, double distanceInMiles ,boolean updateUser) {

        if( nearest == null ) return;

        String oppPartOne = nearest.getLocationName();
        String oppPartTwo = getLocalizedString( "R.string.oppos_distance" );
        String oppPartTre = distanceFormat.format( distanceInMiles );
        String oppPathFor = getLocalizedString( "R.string.miles_short" );


        if( oppPartOne == null ) oppPartOne = "";

        // Html.fromHtml strips markup and decodes entities, so a name such as "Cafe &amp; Bar"
        // shows as "Cafe & Bar".
        oppPartOne = Html.fromHtml( oppPartOne ).toString();

        String message = oppPartOne + " \n" + oppPartTwo + " " + oppPartTre + " " + oppPathFor;

        // When the name is empty, trim drops the leading space and newline, so the text starts
        // with the distance label.
        message = message.trim();


        // A refresh of the same alert goes on the silent channel.
        NotificationCompat.Builder notification = new NotificationCompat.Builder( this, updateUser ? "MA_GEO_FENCING" : "MA_GEO_FENCING_SILENT" )
                .setSmallIcon( R.drawable.ic_stat_geofence_alert )
                .setContentTitle( getString( R.string.app_name ) + ": " + getLocalizedString ( "R.string.title_oppos_service_notification" ))
                .setContentText( message );

        // Only a new opportunity gets the default notification sound and is dismissed when tapped.
        if ( updateUser ) {
            notification.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION )
                    .setAutoCancel( true );
        }


        // Tapping opens the main activity, passing the row's coordinates and a flag marking the
        // launch as coming from geofencing.
        Intent notifyIntent = new Intent( this, AppConfig.MAIN_ACTIVITY );

        LatLng latLng = nearest.getLatLng();

        Bundle bundle = new Bundle();
        bundle.putDouble( "com.NEWmobiAudit.EXTRAKEY_GEO_LAT123", latLng.latitude );
        bundle.putDouble( "com.NEWmobiAudit.EXTRAKEY_GEO_LON432", latLng.longitude );
        bundle.putBoolean( "com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true );
        notifyIntent.putExtras( bundle );

        // FLAG_UPDATE_CURRENT makes the new coordinates replace the extras of the earlier alert's
        // pending intent; its request code is the alert's id, apart from the service notification's
        // 0. From Android 12 the mutability flag must be given.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent intent = PendingIntent.getActivity( this, 12352, notifyIntent, flags );

        notification.setContentIntent( intent );


        // Swiping the alert away sends a broadcast to
        // GeoFencingNotificationDeletedBroadcastReceiver; from Android 12 the immutable flag is
        // required.
        Intent intente = new Intent(getApplicationContext(), GeoFencingNotificationDeletedBroadcastReceiver.class);
        PendingIntent pendingDeleted = PendingIntent.getBroadcast(getApplicationContext(), 0, intente, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

        notification.setDeleteIntent((pendingDeleted));

        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        // Reusing id 12352 replaces any earlier opportunity alert instead of adding a second one.
        notificationManager.notify( 12352, notification.build() );

    }

    @Override
    public void onCreate() {


        opportunityManager = OpportunityManager.getInstance();

        // Channels are created first because on Android 8 and later a notification needs its
        // channel to exist.
        createChannel();
        createSilentChannel();


        // The ongoing service notification uses the silent channel and fixes its timestamp at 0.
        NotificationCompat.Builder notification = new NotificationCompat.Builder( this, "MA_GEO_FENCING_SILENT" )
                .setSmallIcon( R.drawable.ic_stat_geofence_silent )
                .setWhen( 0L )
                .setContentTitle( getString( R.string.app_name ))
                .setContentText( getLocalizedString( "R.string.title_oppos_service_sub" ) );


        Intent notifyIntent = new Intent( this, AppConfig.MAIN_ACTIVITY );
        notifyIntent.putExtra( "com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true );

        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        PendingIntent intent = PendingIntent.getActivity( this, 0, notifyIntent, flags );

        notification.setContentIntent( intent );


        // startForeground must follow startForegroundService promptly, which is why it runs here
        // in onCreate. From Android 14 the location service type must also be given.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
            startForeground( 5465, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION );
        } else {
            startForeground( 5465, notification.build() );
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Detaches this service before stopping the shared tracker, so no update reaches a
        // destroyed service.
        AppContext application = (MobiAuditApplication) getApplication();
        application.locationTracker.setChangeListener( null );
        application.locationTracker.stop();

        super.onDestroy();
    }

    @Override
    public void onLocationChanged( Location location ) {
        updateGeoFencing( location );
    }

    @Override
    public void onProfileUpdate( Profile profile ) {

        String dbg = "";

        // Scans only when the manager has finished loading, using the last accepted position;
        // checkForNearby returns at once if there is none yet.
        if ( !opportunityManager.isLoading() ) {
            dbg =  "FENCING onProfileUpdate! profile " + profile.getProfileStringInbox();
            checkForNearby( lastLocation );
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Runs on every start request, so a repeated start applies the request again and
        // re-registers this service.
        AppContext application = (MobiAuditApplication) getApplication();

        // Asks for balanced-power accuracy, updates about every 3 minutes but no faster than every
        // 1 minute, and only after a move of at least 10 metres.
        LocationRequest request = LocationRequest.create();
        request.setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );
        request.setInterval( 3 * 60 * 1000 );
        request.setFastestInterval( 1 * 60 * 1000 );
        request.setSmallestDisplacement( 10.0f );

        application.locationTracker.setLocationRequest( request );
        application.locationTracker.setChangeListener( this );
        application.locationTracker.start();

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onTextChanged( String text ) {

    }

    @Override
    public void onValueChanged( String key, Boolean value ) {

    }
    @Override
    public IBinder onBind(Intent intent) {
        /*
            Clients can not bind to this service
        */
        return null;
    }


    //endregion
}
