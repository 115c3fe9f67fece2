/*
 * Renders clustered MapMarker items. Before each marker is drawn, it turns the marker's image id
 * into a drawable resource by reflection and sets that icon and the drag flag on the marker
 * options. The clustering itself is left to the library's default renderer.
 */
package nativemap;

import android.content.Context;

import com.cylara.mobiaudit.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/** Draws the page's markers with the icon their image id names, draggable where asked. */
public class MarkerRenderer extends DefaultClusterRenderer<MapMarker> {
    public MarkerRenderer(Context context, GoogleMap map, ClusterManager<MapMarker> clusterManager) {
        super(context, map, clusterManager);
    }

    /** The drawable of a marker image id ("drawable:<name>"), or null for the default pin. */
    public static Integer iconResourceFor(String imageId) {
        if (imageId == null) {
            return null;
        }
        try {
            // Removes every "drawable:" from the id and reads the static int field of that name
            // from R.drawable, so "drawable:x" gives R.drawable.x. When no such field exists, a
            // ReflectiveOperationException is thrown and the method returns null.
            return R.drawable.class.getField(imageId.replace("drawable:", "")).getInt(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    protected void onBeforeClusterItemRendered(MapMarker item, MarkerOptions options) {
        Integer icon = iconResourceFor(item.getImageId());
        // Without a resource, the options keep the library's default pin.
        if (icon != null) {
            options.icon(BitmapDescriptorFactory.fromResource(icon));
        }
        options.draggable(item.isDraggable());
    }
}
