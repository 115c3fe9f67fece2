/*
 * Turns a map snapshot into the reply for takeSnapshot. It renders the map_container views into a
 * bitmap the size of the fragment's view and draws that over the snapshot from its top-left
 * corner. The result is encoded as a PNG data URI and sent as a JSON string; an encoding failure
 * becomes an error reply.
 */
package nativemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.cylara.mobiaudit.R;

class SnapshotCallback implements GoogleMap.SnapshotReadyCallback {
    final SnapshotTask task;
    final int id;

    SnapshotCallback(SnapshotTask task, int id) {
        this.task = task;
        this.id = id;
    }

    @Override
    public void onSnapshotReady(Bitmap snapshot) {
        View view = task.bridge.fragment.getView();

        LinearLayout mapView = (LinearLayout) view.findViewById(R.id.map_container);

        Bitmap bitmap_full = Bitmap.createBitmap(
                view.getMeasuredWidth(),
                view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap_full);
        mapView.draw(canvas);

        Canvas canvas_map = new Canvas(snapshot);
        canvas_map.drawBitmap(bitmap_full, 0f, 0f, null);


        // Return the encoded snapshot
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            snapshot.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            // Remove all whitespace
            String encoded = "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT).replace(" ", "").replace("\n", "");

            // JsonPrimitive quotes and escapes the text, so the reply is a JSON string literal
            // rather than the bare URI.
            JsonElement json = new JsonPrimitive(encoded);
            task.bridge.respond(id, null, json.toString());
        } catch (Exception ex) {
            task.bridge.respond(id, ex, null);
        }
    }
}
