/*
 * Handles the broadcast sent when the user dismisses the opportunity notification, by setting the
 * shared static GeoFencingService.isNotified flag.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The user swiped the opportunity alert away: it is not shown again for the same opportunity. */
public class GeoFencingNotificationDeletedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeoFencingService.isNotified = true;
    }
}
