/*
 * Starts the geofencing location service on a received broadcast when the geofencing preference is
 * "on". On Android 14 and later it first returns without starting anything unless
 * PermissionChecker.hasPermission passes for the context.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.R;

import permission.PermissionChecker;

public class GeoFancingAutoStartBootReceiver extends BroadcastReceiver {


    //region Methods

    @Override
    public void onReceive( Context context, Intent intent ) {
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
            if ( !PermissionChecker.hasPermission( context ) ) {
                return;
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

        // The default comes from a string resource when the key has never been saved, and only the
        // exact value "on" starts the service.
        String cfgGeoFencing = prefs.getString("pref_oo_geofencing", context.getString( R.string.prefs_default_geofencing ) );

        if ( "on".equals( cfgGeoFencing )) {

            Intent inteService = new Intent( context, GeoFencingService.class);
            // From Android 8 a foreground start is used. GeoFencingService then calls
            // startForeground in onCreate, as that start method requires.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService( inteService );
            } else {
                context.startService( inteService );
            }
        }
    }


    //endregion
}
