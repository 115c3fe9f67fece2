/*
 * Holds one marker for the map clustering library. The position is the only value that can change;
 * the id, image id and flags are fixed at construction, and MarkerRenderer reads them when it
 * draws the marker.
 */
package nativemap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/** A marker the page placed on the map. */
public class MapMarker implements ClusterItem {
    /**
     * Not final, so setPosition can move the marker while its other values stay the same.
     */
    private LatLng position;
    private final String id;
    private final String imageId;
    private final boolean draggable;
    private final boolean groupable;

    public MapMarker(LatLng position, String id, String imageId, boolean draggable, boolean groupable) {
        this.position = position;
        this.id = id;
        this.imageId = imageId;
        this.draggable = draggable;
        this.groupable = groupable;
    }

    public String getId() {
        return id;
    }

    public String getImageId() {
        return imageId;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isGroupable() {
        return groupable;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * A null title and snippet mean the marker carries no text of its own.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
