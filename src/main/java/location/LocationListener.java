package location;

/** A listener of the location tracker's fixes (the accurate-fix dialog's name for it). */
public interface LocationListener extends LocationChangeListener {
}
