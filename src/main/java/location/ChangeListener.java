package location;

/** A listener of the location tracker's fixes (the geofencing service's name for it). */
public interface ChangeListener extends LocationChangeListener {
}
