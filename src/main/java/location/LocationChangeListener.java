/*
 * The callback through which LocationTracker passes each new fix on the main thread.
 */
package location;

import android.location.Location;

/** Receives the fixes of the LocationTracker. */
public interface LocationChangeListener {
    void onLocationChanged(Location location);
}
