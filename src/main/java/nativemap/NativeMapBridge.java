/*
 * Lets page JavaScript drive a native Google Map shown inside a web fragment. Each
 * @JavascriptInterface method wraps its work in a BridgeTask whose perform posts the UI part to
 * the main thread. Replies go out through respond with the caller's message ID, while map and
 * button events reach the page through sendEvent under NativeMap.* names. setupMap runs once the
 * map is ready after display and sets map and clusterManager, which the camera, zoom and marker
 * methods rely on. Groupable markers live in the cluster manager and the markers list; other
 * markers are plain map markers in markerById.
 */
package nativemap;

import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import androidx.core.content.ContextCompat;

import jsbridge.BridgeApi;
import jsbridge.BridgeHost;
import jsbridge.BridgeTask;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.model.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class NativeMapBridge extends BridgeApi {

    /**
     * Created by ShowMapTask only while null and set back to null by destroy, so a null value is
     * what makes the next display build a fresh map and wait for it.
     */
    SupportMapFragment mapFragment;
    /**
     * Set only in setupMap; until the first map is ready it is null, and the calls below that use
     * it inside a try send the resulting exception back as an error reply.
     */
    GoogleMap map;

    /**
     * Created anew in setupMap for each map; it holds the groupable markers and does their
     * clustering and rendering through MarkerRenderer.
     */
    private ClusterManager<MapMarker> clusterManager;
    /**
     * Mirror of the MapMarker objects handed to clusterManager. removeMarkers must pass those same
     * objects to removeItems, so it finds them here by ID; non-groupable markers never enter this
     * list.
     */
    List<MapMarker> markers = new ArrayList<>();
    /**
     * Plain map markers that bypass clustering, keyed by marker ID so removeMarkers can take them
     * off one by one or all together.
     */
    final HashMap<String, Marker> markerById = new HashMap<>();


    final WebFragment fragment;

    public NativeMapBridge(BridgeHost bridge, WebFragment fragment) {
        super(bridge);
        this.fragment = fragment;
    }

    /**
     * Called by MapReadyCallback once getMapAsync delivers the map. It creates the cluster manager
     * and wires every map listener either to it or to sendEvent. initialZoomLevel comes from
     * display's options and is applied last, after the listeners exist.
     */
    final void setupMap(GoogleMap googleMap, Double initialZoomLevel){
        this.map = googleMap;

        FragmentActivity activity = fragment.getActivity();

        clusterManager = new ClusterManager<>(activity, googleMap);
        // Routing marker taps through the cluster manager lets it tell a cluster from a single
        // item and call the matching listener below.
        googleMap.setOnMarkerClickListener(clusterManager);

        clusterManager.setRenderer(new MarkerRenderer(activity, googleMap, clusterManager));

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MapMarker>() {
            @Override
            public boolean onClusterClick(Cluster<MapMarker> cluster) {
                // A tap on a cluster reports every marker ID inside it in one MarkerClick event;
                // returning true tells the cluster manager the tap is consumed.
                NativeMapBridge.this.notifyMarkerClick(cluster.getItems().toArray(new MapMarker[] {}));
                return true;
            }
        });
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MapMarker>() {
            @Override
            public boolean onClusterItemClick(MapMarker marker) {
                // A single item is sent as a one-element array, so the page always receives the
                // same {"clicked":[...]} shape.
                NativeMapBridge.this.notifyMarkerClick(new MapMarker[] { marker });
                return true;
            }
        });


        // Bind "camera done moving" events
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener(){
            @Override
            public void onCameraIdle() {
                // The cluster manager must hear every camera stop so it can regroup markers for
                // the new zoom; the page then gets CameraMoveFinish with no payload.
                clusterManager.onCameraIdle();
                NativeMapBridge.this.sendEvent("NativeMap.CameraMoveFinish", null);
            }
        });

        // Used to detect dragend
        clusterManager.getMarkerCollection().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener(){
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The renderer maps the dragged on-screen Marker back to its MapMarker, whose ID
                // goes into the event; e.g. dropping marker "a" at 1.5, 2.5 sends
                // {"id":"a","latitude":1.5,"longitude":2.5}.
                MapMarker poiItem = ((DefaultClusterRenderer<MapMarker>) clusterManager.getRenderer()).getClusterItem(marker);

                JsonObject json = new JsonObject();
                json.add("id", new JsonPrimitive(poiItem.getId()));
                json.add("latitude", new JsonPrimitive(marker.getPosition().latitude));
                json.add("longitude", new JsonPrimitive(marker.getPosition().longitude));
                NativeMapBridge.this.sendEvent("NativeMap.MarkerDrag", json.toString());

                // The item's stored position is updated and re-rendered, so the next clustering
                // pass draws it where it was dropped rather than where it was added.
                poiItem.setPosition(marker.getPosition());
                clusterManager.updateItem(poiItem);
            }
        });


        // Show the user's location if permitted
        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);

                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }


        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps and long presses send just the touched point, e.g.
                // {"latitude":48.1,"longitude":11.5}.
                JsonElement json = latLngToJson(latLng);
                NativeMapBridge.this.sendEvent("NativeMap.MapClick", json.toString());
            }
        });
        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                JsonElement json = latLngToJson(latLng);
                NativeMapBridge.this.sendEvent("NativeMap.MapLongClick", json.toString());
            }
        });

        // A null level keeps the map's default zoom. Any negative value does too, such as the -1
        // that ShowMapTask stores when initialZoomLevel is present but not a number. A level of 0
        // is applied.
        if (initialZoomLevel != null && initialZoomLevel >= 0) {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(initialZoomLevel.floatValue()));
        }

    }

    /**
     * Shared shape for every point the bridge sends: an object with latitude and longitude
     * numbers, used by events and camera replies alike.
     */
    final JsonObject latLngToJson(LatLng latLng) {
        JsonObject json = new JsonObject();
        json.add("latitude", new JsonPrimitive(latLng.latitude));
        json.add("longitude", new JsonPrimitive(latLng.longitude));
        return json;
    }

    @Override
    public int getTimeout() {
        return 10000;
    }

    @Override
    public String getName() {
        return "NativeMapBridgeAPI";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    /**
     * Looks the panel up in the fragment's view on every call, so that view must exist; display,
     * hide and destroy all show or hide this same panel.
     */
    public RelativeLayout getMapView() {
        return (RelativeLayout) fragment.getView().findViewById(R.id.map_panel);
    }

    /**
     * Called from an action button's click listener; the event is sent from the main thread with
     * the button's tag, e.g. {"id":"save"}.
     */
    public void notifyActionButtonTap(String id) {
        runOnMainThread(new Runnable(){
            @Override
            public void run() {
                JsonObject json = new JsonObject();
                json.add("id", new JsonPrimitive(id));
                NativeMapBridge.this.sendEvent("NativeMap.ActionButtonTap", json.toString());
            }
        });
    }
    /**
     * Sends the IDs of all tapped markers, e.g. a cluster of "a" and "b" gives
     * {"clicked":["a","b"]}; the array is built on the main thread from the items passed in.
     */
    public void notifyMarkerClick(MapMarker[] items) {
        runOnMainThread(new Runnable(){
            @Override
            public void run() {
                JsonObject json = new JsonObject();
                JsonArray array = new JsonArray();
                for (MapMarker item: items)
                    array.add(item.getId());
                json.add("clicked", array);
                NativeMapBridge.this.sendEvent("NativeMap.MarkerClick", json.toString());
            }
        });
    }

    @JavascriptInterface
    public void display(final int messageID, final String options) {
        // The reply comes later from ShowMapTask or, on a first display, from MapReadyCallback
        // once the map is ready.
        handleAsync(messageID, new ShowMapTask(this, messageID, options));
    }

    @JavascriptInterface
    public void hide(final int messageID, final String options) {
        handleAsync(messageID, new HideMapTask(this, options, messageID));
    }

    @JavascriptInterface
    public void destroy(final int messageID) {
        // Tears the map down on the main thread. It clears the markers list, hides the panel and
        // removes the map fragment, then replies; any exception on the way becomes an error reply.
        handleAsync(messageID, new BridgeTask() {
            void destroyMap(final int messageID) {
                try {
                    markers.clear();
                    getMapView().setVisibility(View.GONE);
                    fragment.getFragmentManager()
                            .beginTransaction()
                            .remove(mapFragment)
                            .commit();
                    // Nulling the field makes the next display create and wait for a new map
                    // instead of reusing the removed one.
                    mapFragment = null;

                    // The error-style overlay is hidden as well; the info overlay is left as it
                    // is.
                    TextView errorOverlay = (TextView) fragment.getView().findViewById(R.id.map_error_overlay);
                    errorOverlay.setVisibility(View.GONE);
                    respond(messageID, null, null);
                } catch(Exception ex) {
                    respond(messageID, ex, null);
                }
            }
            @Override
            public String perform() {
                runOnMainThread(() -> destroyMap(messageID));
                return null;
            }
        });
    }



    @JavascriptInterface
    public void center(final int messageID, final String optionsJSON) {
        // Expects {"latitude":..,"longitude":..} with an optional zoomLevel; missing or
        // non-numeric coordinates throw inside the try and come back as an error reply.
        handleAsync(messageID, new BridgeTask() {
            void moveCamera(final String optionsJSON, final int messageID) {
                try {
                    JsonElement options = JsonParser.parseString(optionsJSON);

                    JsonObject json = options.getAsJsonObject();

                    double latitude = json.get("latitude").getAsDouble();
                    double longitude = json.get("longitude").getAsDouble();

                    Double initialZoomLevel = null;


                    if (json.has("zoomLevel"))
                        initialZoomLevel = json.get("zoomLevel").getAsDouble();


                    LatLng coord = new LatLng(latitude, longitude);

                    CameraUpdate cameraUpdate;
                    // With zoomLevel 12 the camera pans and zooms to 12 in one move. With no
                    // zoomLevel, or a negative one such as -1, it only pans and keeps the current
                    // zoom.
                    if (initialZoomLevel != null && initialZoomLevel >= 0) {
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(coord, initialZoomLevel.floatValue());
                    } else {
                        cameraUpdate = CameraUpdateFactory.newLatLng(coord);
                    }

                    map.animateCamera(cameraUpdate);

                    // The success reply is sent as soon as the animation starts, not when the
                    // camera arrives.
                    respond(messageID, null, null);
                } catch (Exception exception) {
                    respond(messageID, exception, null);
                }
            }
            @Override
            public String perform() {
                runOnMainThread(() -> moveCamera(optionsJSON, messageID));
                return null;
            }
        });
    }
    @JavascriptInterface
    public void setZoomLevel(final int messageID, final float zoomLevel) {
        handleAsync(messageID, new BridgeTask() {
            void applyZoom(final float zoomLevel, final int messageID) {
                try {
                    // The level is used as given, and as in center the reply does not wait for the
                    // animation to finish.
                    map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                    respond(messageID, null, null);
                } catch (Exception exception) {
                    respond(messageID, exception, null);
                }
            }
            @Override
            public String perform() {
                runOnMainThread(() -> applyZoom(zoomLevel, messageID));
                return null;
            }
        });
    }
    @JavascriptInterface
    public void getCamera(final int messageID) {
        // Replies with the camera JSON that GetCameraRunnable builds.
        handleAsync(messageID, new GetCameraTask(this, messageID));
    }


    @JavascriptInterface
    public void takeSnapshot(final int messageID) {
        // Replies with a PNG data URI built by SnapshotCallback, or with an error if the map
        // cannot be asked for a snapshot.
        handleAsync(messageID, new SnapshotTask(this, messageID));
    }


    @JavascriptInterface
    public void addActionButtons(final int messageID, final String buttonsJSON) {
        // Unlike the map calls, this uses handle and never calls respond. perform builds every
        // button, including any image download. Only attaching them to the action bar is posted to
        // the main thread, so all buttons appear together in array order.
        handle(messageID, new BridgeTask() {
            // Failures while attaching are only printed; the page is not told.
            void addButtons(ArrayList buttons) {
                try {
                    LinearLayout top_bar = (LinearLayout) fragment.getView().findViewById(R.id.map_action_bar);
                    for (Object obj : buttons) {
                        top_bar.addView((View) obj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public String perform() {
                // Expects an array such as [{"id":"save","imageURL":"icons/save.png"}]. Every
                // entry needs both keys, and an empty imageURL gives a button with no icon.
                JsonArray buttonsJSONArr = JsonParser.parseString(buttonsJSON).getAsJsonArray();
                ArrayList loaded_buttons = new ArrayList();

                for (JsonElement json: buttonsJSONArr) {
                    JsonObject obj = json.getAsJsonObject();

                    // Handle all the image-loading stuff
                    String imageLink = obj.get("imageURL").getAsString();
                    InputStream inputStream = null;
                    // Any link that is neither absolute nor a data URI is taken as relative to the
                    // current profile's URL, so "icons/save.png" becomes that URL plus
                    // "/icons/save.png".
                    if (!imageLink.startsWith("http://") && !imageLink.startsWith("https://") && !imageLink.startsWith("data:image/") && !imageLink.isEmpty()) {
                        // Add in the domain
                        imageLink = ProfileManager.getInstance().getCurrentProfile().getUrl() + "/" + imageLink;
                    }

                    if (imageLink.startsWith("data:image/")) {
                        // Only the part after the first comma is decoded; with no comma, indexOf
                        // gives -1 and the whole link is used.
                        String base64 = imageLink.substring(imageLink.indexOf(",") + 1);
                        // URL decoding turns every '+' into a space and would corrupt the Base64,
                        // so a payload that already contains '+' is used as it stands.
                        if (!base64.contains("+")) {
                            // Still URL-encoded, so decode it
                            try {
                                base64 = URLDecoder.decode(base64, "UTF-8");
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
                        inputStream = new ByteArrayInputStream(imageBytes);
                    } else if (!imageLink.isEmpty()) {
                        // Download it
                        try {
                            URL newURL = new URL(imageLink);
                            // The bytes themselves: a JVM's getContent() turns image types into an ImageProducer.
                            inputStream = newURL.openStream();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    String id = obj.get("id").getAsString();

                    // The button
                    FloatingActionButton fab = new FloatingActionButton(fragment.getContext());
                    // The tag carries the page's ID: tap events report it, and removeActionButtons
                    // matches buttons by it.
                    fab.setTag(id);

                    // White button background
                    ViewCompat.setBackgroundTintList(fab, ColorStateList.valueOf(Color.WHITE));

                    if (inputStream != null) {
                        // The stream is closed right after the drawable is made from it, for both
                        // the in-memory and the downloaded case.
                        fab.setImageDrawable(Drawable.createFromStream(inputStream, "src name"));
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Margins
                    float scale = fragment.getResources().getDisplayMetrics().density;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // 16 dp in pixels: at density 2.0 that is 32 px on the left, right and bottom,
                    // with no top margin.
                    int marginSize = (int) (16 * scale);
                    lp.setMargins(marginSize, 0, marginSize, marginSize);
                    fab.setLayoutParams(lp);


                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NativeMapBridge.this.notifyActionButtonTap((String) view.getTag());
                        }
                    });

                    loaded_buttons.add(fab);

                }
                runOnMainThread(() -> addButtons(loaded_buttons));
                return null;
            }
        });
    }

    @JavascriptInterface
    public void removeActionButtons(final int messageID, final String idsJSON) {
        // IDs in idsJSON remove only the matching buttons; null, "undefined", an empty string or
        // an empty array all remove every button. The work runs on the main thread and no reply is
        // sent.
        handle(messageID, new BridgeTask() {
            void removeButtons(int count, JsonArray ids) {

                LinearLayout top_bar = (LinearLayout) fragment.getView().findViewById(R.id.map_action_bar);

                if (count > 0) {
                    // Get list of views to remove
                    List<View> toRemove = new ArrayList<>();

                    // Matches are collected first and removed afterwards, since removing by index
                    // while walking the children would shift later children and skip some.
                    for (int i = 0, len = top_bar.getChildCount(); i < len; ++i) {
                        View view = top_bar.getChildAt(i);
                        String id = (String) view.getTag();

                        // Matching compares JSON values, so a tag "7" matches the string "7" in
                        // the array but not the number 7.
                        if (ids.contains(new JsonPrimitive(id)))
                            toRemove.add(view);
                    }

                    // Remove them
                    for (View view: toRemove) {
                        top_bar.removeView(view);
                    }

                } else {
                    // Remove all the buttons
                    top_bar.removeAllViews();
                }
            }

            @Override
            public String perform() {
                JsonArray ids = null;
                int count = 0;
                if (idsJSON != null && !idsJSON.equals("undefined") && !idsJSON.equals("")) {
                    ids = JsonParser.parseString(idsJSON).getAsJsonArray();
                    count = ids.size();
                }

                final JsonArray final_ids = ids;
                final int final_count = count;

                runOnMainThread(() -> removeButtons(final_count, final_ids));
                return null;
            }
        });
    }

    @JavascriptInterface
    public void addMarkers(final int messageID, final String markersJSON) {
        // Expects {"markers":[{"id":..,"latitude":..,"longitude":..}]} with optional draggable
        // (default false), groupable (default true) and image keys. The whole batch is handled on
        // the main thread and answered with one reply.
        handleAsync(messageID, new BridgeTask() {
            void insertMarkers(final String markersJSON, final int messageID) {
                try {
                    JsonArray markers = JsonParser.parseString(markersJSON).getAsJsonObject().getAsJsonArray("markers");

                    // Create Marker objects
                    List<MapMarker> toCluster = new ArrayList<MapMarker>();
                    List<MapMarker> nonCluster = new ArrayList<MapMarker>();

                    // All entries are parsed before anything is added, so a bad entry throws and
                    // fails the call without adding any marker from the batch.
                    for (JsonElement json: markers) {
                        JsonObject obj = json.getAsJsonObject();
                        double latitude = obj.get("latitude").getAsDouble();
                        double longitude = obj.get("longitude").getAsDouble();
                        String id = obj.get("id").getAsString();

                        boolean draggable = obj.has("draggable") ? obj.get("draggable").getAsBoolean() : false;
                        boolean groupable = obj.has("groupable") ? obj.get("groupable").getAsBoolean() : true;

                        String imageID = obj.has("image") ? obj.get("image").getAsString() : null;

                        MapMarker marker = new MapMarker(new LatLng(latitude, longitude), id, imageID, draggable, groupable);

                        if (marker.isGroupable()) {
                            // Markers that should be clustered
                            toCluster.add(marker);
                        } else {
                            // Markers that shouldn't be clustered
                            nonCluster.add(marker);
                        }
                    }

                    // Groupable markers go to the cluster manager and to the markers mirror
                    // together, and cluster() redraws so they appear.
                    clusterManager.addItems(toCluster);
                    NativeMapBridge.this.markers.addAll(toCluster);
                    clusterManager.cluster();


                    for (MapMarker marker: nonCluster) {
                        MarkerOptions opts = new MarkerOptions().position(marker.getPosition());

                        // Non-groupable markers are drawn straight onto the map with the
                        // renderer's icon for their image ID, or the default pin when it gives
                        // null; the MapMarker is kept as the marker's tag.
                        Integer resId = MarkerRenderer.iconResourceFor(marker.getImageId());
                        if (resId != null)
                            opts.icon(BitmapDescriptorFactory.fromResource(resId));

                        final Marker tmp = map.addMarker(opts);
                        tmp.setTag(marker);
                        // markerById is locked while written here and while cleared in
                        // removeMarkers.
                        synchronized (markerById) {
                            markerById.put(marker.getId(), tmp);
                        }
                    }

                    respond(messageID, null, null);
                } catch(Exception errorString) {
                    respond(messageID, errorString, null);
                }
            }

            @Override
            public String perform() {
                runOnMainThread(() -> insertMarkers(markersJSON, messageID));
                return null;
            }
        });
    }

    @JavascriptInterface
    public void removeMarkers(final int messageID, final String idsJSON) {
        // Same ID rule as removeActionButtons: a non-empty array removes those IDs, and anything
        // else clears markers of both kinds. Each ID is looked up both in the cluster mirror and
        // in markerById, because the call does not say which kind each marker is.
        handleAsync(messageID, new BridgeTask() {
            void deleteMarkers(final String idsJSON, final int messageID) {
                try {
                    JsonArray ids = null;
                    int count = 0;
                    if (idsJSON != null && !idsJSON.equals("undefined") && !idsJSON.equals("")) {
                        ids = JsonParser.parseString(idsJSON).getAsJsonArray();
                        count = ids.size();
                    }

                    if (count > 0) {
                        // Put the ids into a set
                        Set<String> ids_set = new HashSet<String>();
                        // Read with getAsString, so a number 7 in the array matches the ID "7";
                        // the set keeps each check during the scan of markers cheap.
                        for (JsonElement item: ids) {
                            ids_set.add(item.getAsString());
                        }


                        // Find the corresponding markers from the in-memory list
                        List<MapMarker> toRemove = new ArrayList<MapMarker>();
                        // removeItems needs the MapMarker objects themselves, hence the scan of
                        // the mirror list rather than a lookup by ID.
                        for (MapMarker marker: markers) {
                            if (ids_set.contains(marker.getId())) {
                                toRemove.add(marker);
                            }
                        }

                        // Remove from the cluster
                        clusterManager.removeItems(toRemove);
                        // Remove from memory
                        NativeMapBridge.this.markers.removeAll(toRemove);

                        // Remove non-cluster stuff
                        for (JsonElement json_marker: ids) {
                            String marker_id = json_marker.getAsString();
                            // IDs missing from markerById are skipped, so an ID of a clustered
                            // marker, or of no marker at all, does nothing here.
                            Marker tmp = markerById.get(marker_id);
                            if (tmp != null) {
                                tmp.remove();
                                markerById.remove(marker_id);
                            }
                        }


                    } else {
                        // Clear all - including any non-cluster markers

                        clusterManager.removeItems(markers);
                        // The mirror list is passed to removeItems before it is emptied, so every
                        // clustered marker added through the bridge is taken off the map.
                        NativeMapBridge.this.markers.clear();

                        synchronized (markerById) {

                            for (Marker tmp : markerById.values()) {
                                tmp.remove();
                            }
                            markerById.clear();
                        }
                    }
                    // Runs on both paths so the clusters are redrawn without the removed items.
                    clusterManager.cluster();


                    respond(messageID, null, null);
                } catch(Exception errorString) {
                    respond(messageID, errorString, null);
                }
            }

            @Override
            public String perform() {
                runOnMainThread(() -> deleteMarkers(idsJSON, messageID));
                return null;
            }
        });
    }

    @JavascriptInterface
    public void addOverlayMessage(final int messageID, final String messageJSON) {
        // Expects {"message":..} with an optional type of info, success, warning or error; any
        // other type falls back to info. Only one overlay shows at a time: info uses the info
        // overlay, and the rest share the error overlay, differing only by background. For
        // example, type success shows the message on the success background and hides the info
        // overlay. No reply is sent.
        handle(messageID, new BridgeTask() {
            void showMessage(final String messageJSON) {
                JsonObject json = JsonParser.parseString(messageJSON).getAsJsonObject();
                String message = json.get("message").getAsString();

                String type = "info";
                if (json.has("type"))
                    type = json.get("type").getAsString();


                HashSet<String> allowedTypes = new HashSet<>();
                allowedTypes.add("info");
                allowedTypes.add("success");
                allowedTypes.add("warning");
                allowedTypes.add("error");

                if (!allowedTypes.contains(type))
                    type = "info";


                TextView errorOverlay = (TextView) fragment.getView().findViewById(R.id.map_error_overlay);
                TextView infoOverlay = (TextView) fragment.getView().findViewById(R.id.map_info_overlay);
                if ("info".equals(type)) {
                    infoOverlay.setText(message);
                    errorOverlay.setVisibility(View.GONE);

                    infoOverlay.setVisibility(View.VISIBLE);
                } else {
                    if ("success".equals(type))
                        errorOverlay.setBackgroundResource(R.drawable.overlay_success);
                    else if ("warning".equals(type))
                        errorOverlay.setBackgroundResource(R.drawable.overlay_warning);
                    else
                        errorOverlay.setBackgroundResource(R.drawable.overlay_error);

                    errorOverlay.setText(message);
                    infoOverlay.setVisibility(View.GONE);

                    errorOverlay.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public String perform() {
                runOnMainThread(() -> showMessage(messageJSON));
                return null;
            }
        });
    }
    @JavascriptInterface
    public void removeOverlayMessage(final int messageID) {
        handle(messageID, new BridgeTask() {
            // Hides both overlays whichever one is showing, with no reply to the page.
            void hideOverlays() {
                // Hide both the error and the info overlay
                TextView errorOverlay = (TextView) fragment.getView().findViewById(R.id.map_error_overlay);
                TextView infoOverlay = (TextView) fragment.getView().findViewById(R.id.map_info_overlay);
                errorOverlay.setVisibility(View.GONE);
                infoOverlay.setVisibility(View.GONE);
            }
            @Override
            public String perform() {
                runOnMainThread(() -> hideOverlays());
                return null;
            }
        });
    }

    @JavascriptInterface
    public void setMinimumZoomLevel(final int messageID, final float minimumZoom) {
        handle(messageID, new BridgeTask() {
            void setMinZoom(final float minimumZoom) {
                // Sets a lower zoom limit that the map keeps until changed; map must already be
                // set.
                map.setMinZoomPreference(minimumZoom);
            }
            @Override
            public String perform() {
                runOnMainThread(() -> setMinZoom(minimumZoom));
                return null;
            }
        });
    }
    @JavascriptInterface
    public void setMaximumZoomLevel(final int messageID, final float maximumZoom) {
        handle(messageID, new BridgeTask() {
            void setMaxZoom(final float maximumZoom) {
                // Sets an upper zoom limit that the map keeps until changed; map must already be
                // set.
                map.setMaxZoomPreference(maximumZoom);
            }
            @Override
            public String perform() {
                runOnMainThread(() -> setMaxZoom(maximumZoom));
                return null;
            }
        });
    }

}
