/*
 * Registers with the GPS and network providers when start is called and forwards each fix to both
 * listeners, keeping the latest fix. setLocationRequest and setInSurvey take effect only at the
 * next start, since they are read only when updates are requested. getCurrentLocation compares the
 * last delivered fix with every provider's last known fix and returns the newest by time.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

/**
 * The app's location source: the platform location manager's GPS and network providers, at the
 * interval of the given request, handing every fix to its listener.
 */
public class LocationTracker implements android.location.LocationListener {
    private final LocationManager manager;
    /**
     * The default request is used until setLocationRequest replaces it; only its interval and
     * smallest displacement are read.
     */
    private LocationRequest request = LocationRequest.create();
    private LocationChangeListener listener;
    private LocationChangeListener fixDialogListener;
    private boolean inSurvey;
    private Location lastLocation;

    public LocationTracker(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationRequest(LocationRequest request) {
        this.request = request;
    }

    public void setChangeListener(LocationChangeListener listener) {
        this.listener = listener;
    }

    /** The accurate-fix dialog's listener, told of fixes beside the other one. */
    public void setChangeListenerLocationFixDialog(LocationChangeListener listener) {
        this.fixDialogListener = listener;
    }

    /** In a survey, fixes are asked for as often as the providers give them. */
    public void setInSurvey(boolean inSurvey) {
        this.inSurvey = inSurvey;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // A provider the device lacks is skipped, and a missing permission leaves that
                // provider silent instead of making start fail.
                if (manager.getProvider(provider) != null) {
                    // In a survey, interval 0 asks for fixes as fast as possible, and the
                    // displacement threshold still applies. Fixes arrive on the main looper.
                    manager.requestLocationUpdates(provider, inSurvey ? 0 : request.getInterval(),
                            request.getSmallestDisplacement(), this, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // no location permission: no fixes
            }
        }
    }

    public void stop() {
        // One call removes both provider registrations, since the same listener was registered for
        // each.
        manager.removeUpdates(this);
    }

    /** The newest fix known: the last one delivered or the providers' last known one. */
    @SuppressLint("MissingPermission")
    public Location getCurrentLocation() {
        Location best = lastLocation;
        for (String provider : manager.getAllProviders()) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                // The newest fix wins by time, not by accuracy, so a fresh coarse network fix
                // beats an older GPS fix.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // no location permission
            }
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The stored fix is what getCurrentLocation starts from before it checks the providers.
        lastLocation = location;
        if (listener != null) {
            listener.onLocationChanged(location);
        }
        if (fixDialogListener != null) {
            fixDialogListener.onLocationChanged(location);
        }
    }
}
