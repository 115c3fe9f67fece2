package nativemap;

import I.i0_2;

import L0.i_2;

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

import v1.l_2;
import v1.o_2;
import v1.q_2;
import v1.r_2;

public class NativeMapBridge extends BridgeApi {

    i_2 mapFragment;
    L0.c_2 map;

    private E1.c_2<MapMarker> clusterManager;
    List<MapMarker> markers = new ArrayList<>();
    final HashMap<String, N0.c_2> markerById = new HashMap<>();


    final WebFragment fragment;

    public NativeMapBridge(BridgeHost bridge, WebFragment fragment) {
        super(bridge);
        this.fragment = fragment;
    }

    final void setupMap(L0.c_2 googleMap, Double initialZoomLevel){
        this.map = googleMap;

        FragmentActivity activity = fragment.getActivity();

        clusterManager = new E1.c_2<>(activity, googleMap);
        googleMap.t(clusterManager);

        clusterManager.o(new MarkerRenderer(activity, googleMap, clusterManager));

        clusterManager.m(new E1.c_2.c_3<MapMarker>() {
            @Override
            public boolean a(E1.a_2<MapMarker> cluster) {
                NativeMapBridge.this.notifyMarkerClick(cluster.b().toArray(new MapMarker[] {}));
                return true;
            }
        });
        clusterManager.n(new E1.c_2.e_2<MapMarker>() {
            @Override
            public boolean a(MapMarker marker) {
                NativeMapBridge.this.notifyMarkerClick(new MapMarker[] { marker });
                return true;
            }
        });


        // Bind "camera done moving" events
        googleMap.p(new L0.c_2.c_3(){
            @Override
            public void u() {
                clusterManager.u();
                NativeMapBridge.this.sendEvent("NativeMap.CameraMoveFinish", null);
            }
        });

        // Used to detect dragend
        clusterManager.i().k(new L0.c_2.h_2(){
            @Override
            public void a(N0.c_2 marker) {
                marker.a();
            }

            @Override
            public void c(N0.c_2 marker) {
                marker.a();
            }

            @Override
            public void g(N0.c_2 marker) {
                MapMarker poiItem = (MapMarker) ((G1.b_2) clusterManager.k()).B(marker);

                o_2 json = new o_2();
                json.i("id", new r_2(poiItem.getId()));
                json.i("latitude", new r_2(marker.b().a));
                json.i("longitude", new r_2(marker.b().b));
                NativeMapBridge.this.sendEvent("NativeMap.MarkerDrag", json.toString());

                poiItem.setPosition(marker.b());
                clusterManager.p(poiItem);
            }
        });


        // Show the user's location if permitted
        if (x.i_2.a(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleMap != null) {
                googleMap.n(true);

                googleMap.g().a(false);
            }
        }


        googleMap.r(new L0.c_2.e_2() {
            @Override
            public void s(LatLng latLng) {
                l_2 json = latLngToJson(latLng);
                NativeMapBridge.this.sendEvent("NativeMap.MapClick", json.toString());
            }
        });
        googleMap.s(new L0.c_2.f_2() {
            @Override
            public void q(LatLng latLng) {
                l_2 json = latLngToJson(latLng);
                NativeMapBridge.this.sendEvent("NativeMap.MapLongClick", json.toString());
            }
        });

        if (initialZoomLevel != null && initialZoomLevel >= 0) {
            googleMap.h(L0.b_2.d(initialZoomLevel.floatValue()));
        }

    }

    final o_2 latLngToJson(LatLng latLng) {
        o_2 json = new o_2();
        json.i("latitude", new r_2(latLng.a));
        json.i("longitude", new r_2(latLng.b));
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

    public RelativeLayout getMapView() {
        return (RelativeLayout) fragment.getView().findViewById(2131296612);
    }

    public void notifyActionButtonTap(String id) {
        runOnMainThread(new Runnable(){
            @Override
            public void run() {
                o_2 json = new o_2();
                json.i("id", new r_2(id));
                NativeMapBridge.this.sendEvent("NativeMap.ActionButtonTap", json.toString());
            }
        });
    }
    public void notifyMarkerClick(MapMarker[] items) {
        runOnMainThread(new Runnable(){
            @Override
            public void run() {
                o_2 json = new o_2();
                v1.i_2 array = new v1.i_2();
                for (MapMarker item: items)
                    array.i(item.getId());
                json.i("clicked", array);
                NativeMapBridge.this.sendEvent("NativeMap.MarkerClick", json.toString());
            }
        });
    }

    @JavascriptInterface
    public void display(final int messageID, final String options) {
        handleAsync(messageID, new ShowMapTask(this, messageID, options));
    }

    @JavascriptInterface
    public void hide(final int messageID, final String options) {
        handleAsync(messageID, new HideMapTask(this, options, messageID));
    }

    @JavascriptInterface
    public void destroy(final int messageID) {
        handleAsync(messageID, new BridgeTask() {
            void destroyMap(final int messageID) {
                try {
                    markers.clear();
                    getMapView().setVisibility(View.GONE);
                    fragment.getFragmentManager()
                            .i()
                            .m(mapFragment)
                            .g();
                    mapFragment = null;

                    TextView errorOverlay = (TextView) fragment.getView().findViewById(2131296613);
                    errorOverlay.setVisibility(View.GONE);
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
        handleAsync(messageID, new BridgeTask() {
            void moveCamera(final String optionsJSON, final int messageID) {
                try {
                    l_2 options = q_2.d(optionsJSON);

                    o_2 json = options.b();

                    double latitude = json.q("latitude").j();
                    double longitude = json.q("longitude").j();

                    Double initialZoomLevel = null;


                    if (json.r("zoomLevel"))
                        initialZoomLevel = json.q("zoomLevel").j();


                    LatLng coord = new LatLng(latitude, longitude);

                    L0.a_2 cameraUpdate;
                    if (initialZoomLevel != null && initialZoomLevel >= 0) {
                        cameraUpdate = L0.b_2.c(coord, initialZoomLevel.floatValue());
                    } else {
                        cameraUpdate = L0.b_2.b(coord);
                    }

                    map.b(cameraUpdate);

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
                    map.b(L0.b_2.d(zoomLevel));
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
        handleAsync(messageID, new GetCameraTask(this, messageID));
    }


    @JavascriptInterface
    public void takeSnapshot(final int messageID) {
        handleAsync(messageID, new SnapshotTask(this, messageID));
    }


    @JavascriptInterface
    public void addActionButtons(final int messageID, final String buttonsJSON) {
        handle(messageID, new BridgeTask() {
            void addButtons(ArrayList buttons) {
                try {
                    LinearLayout top_bar = (LinearLayout) fragment.getView().findViewById(2131296303);
                    for (Object obj : buttons) {
                        top_bar.addView((View) obj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public String perform() {
                v1.i_2 buttonsJSONArr = q_2.d(buttonsJSON).a();
                ArrayList loaded_buttons = new ArrayList();

                for (l_2 json: buttonsJSONArr) {
                    o_2 obj = json.b();

                    // Handle all the image-loading stuff
                    String imageLink = obj.q("imageURL").d();
                    InputStream inputStream = null;
                    if (!imageLink.startsWith("http://") && !imageLink.startsWith("https://") && !imageLink.startsWith("data:image/") && !imageLink.isEmpty()) {
                        // Add in the domain
                        imageLink = ProfileManager.getInstance().getActiveProfile().getUrl() + "/" + imageLink;
                    }

                    if (imageLink.startsWith("data:image/")) {
                        String base64 = imageLink.substring(imageLink.indexOf(",") + 1);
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
                            Object content = newURL.getContent();
                            inputStream = (InputStream) content;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    String id = obj.q("id").d();

                    // The button
                    FloatingActionButton fab = new FloatingActionButton(fragment.getContext());
                    fab.setTag(id);

                    // White button background
                    i0_2.b0(fab, ColorStateList.valueOf(Color.WHITE));

                    if (inputStream != null)
                        fab.setImageDrawable(Drawable.createFromStream(inputStream, "src name"));

                    // Margins
                    float scale = fragment.getResources().getDisplayMetrics().density;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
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
        handle(messageID, new BridgeTask() {
            void removeButtons(int count, v1.i_2 ids) {

                LinearLayout top_bar = (LinearLayout) fragment.getView().findViewById(2131296303);

                if (count > 0) {
                    // Get list of views to remove
                    List<View> toRemove = new ArrayList<>();

                    for (int i = 0, len = top_bar.getChildCount(); i < len; ++i) {
                        View view = top_bar.getChildAt(i);
                        String id = (String) view.getTag();

                        if (ids.k(new r_2(id)))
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
                v1.i_2 ids = null;
                int count = 0;
                if (idsJSON != null && !idsJSON.equals("undefined") && !idsJSON.equals("")) {
                    ids = q_2.d(idsJSON).a();
                    count = ids.size();
                }

                final v1.i_2 final_ids = ids;
                final int final_count = count;

                runOnMainThread(() -> removeButtons(final_count, final_ids));
                return null;
            }
        });
    }

    @JavascriptInterface
    public void addMarkers(final int messageID, final String markersJSON) {
        handleAsync(messageID, new BridgeTask() {
            void insertMarkers(final String markersJSON, final int messageID) {
                try {
                    v1.i_2 markers = q_2.d(markersJSON).b().o("markers");

                    // Create Marker objects
                    List<MapMarker> toCluster = new ArrayList<MapMarker>();
                    List<MapMarker> nonCluster = new ArrayList<MapMarker>();

                    for (l_2 json: markers) {
                        o_2 obj = json.b();
                        double latitude = obj.q("latitude").j();
                        double longitude = obj.q("longitude").j();
                        String id = obj.q("id").d();

                        boolean draggable = obj.r("draggable") ? obj.q("draggable").i() : false;
                        boolean groupable = obj.r("groupable") ? obj.q("groupable").i() : true;

                        String imageID = obj.r("image") ? obj.q("image").d() : null;

                        MapMarker marker = new MapMarker(new LatLng(latitude, longitude), id, imageID, draggable, groupable);

                        if (marker.isGroupable()) {
                            // Markers that should be clustered
                            toCluster.add(marker);
                        } else {
                            // Markers that shouldn't be clustered
                            nonCluster.add(marker);
                        }
                    }

                    clusterManager.d(toCluster);
                    NativeMapBridge.this.markers.addAll(toCluster);
                    clusterManager.e();


                    for (MapMarker marker: nonCluster) {
                        N0.d_2 opts = new N0.d_2().r(marker.getPosition());

                        Integer resId = MarkerRenderer.iconResourceFor(marker.getImageId());
                        if (resId != null)
                            opts.n(N0.b_2.b(resId));

                        final N0.c_2 tmp = map.a(opts);
                        tmp.j(marker);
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
        handleAsync(messageID, new BridgeTask() {
            void deleteMarkers(final String idsJSON, final int messageID) {
                try {
                    v1.i_2 ids = null;
                    int count = 0;
                    if (idsJSON != null && !idsJSON.equals("undefined") && !idsJSON.equals("")) {
                        ids = q_2.d(idsJSON).a();
                        count = ids.size();
                    }

                    if (count > 0) {
                        // Put the ids into a set
                        Set<String> ids_set = new HashSet<String>();
                        for (l_2 item: ids) {
                            ids_set.add(item.d());
                        }


                        // Find the corresponding markers from the in-memory list
                        List<MapMarker> toRemove = new ArrayList<MapMarker>();
                        for (MapMarker marker: markers) {
                            if (ids_set.contains(marker.getId())) {
                                toRemove.add(marker);
                            }
                        }

                        // Remove from the cluster
                        clusterManager.l(toRemove);
                        // Remove from memory
                        NativeMapBridge.this.markers.removeAll(toRemove);

                        // Remove non-cluster stuff
                        for (l_2 json_marker: ids) {
                            String marker_id = json_marker.d();
                            N0.c_2 tmp = markerById.get(marker_id);
                            if (tmp != null) {
                                tmp.f();
                                markerById.remove(marker_id);
                            }
                        }


                    } else {
                        // Clear all - including any non-cluster markers

                        clusterManager.l(markers);
                        NativeMapBridge.this.markers.clear();

                        synchronized (markerById) {

                            for (N0.c_2 tmp : markerById.values()) {
                                tmp.f();
                            }
                            markerById.clear();
                        }
                    }
                    clusterManager.e();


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
        handle(messageID, new BridgeTask() {
            void showMessage(final String messageJSON) {
                o_2 json = q_2.d(messageJSON).b();
                String message = json.q("message").d();

                String type = "info";
                if (json.r("type"))
                    type = json.q("type").d();


                HashSet<String> allowedTypes = new HashSet<>();
                allowedTypes.add("info");
                allowedTypes.add("success");
                allowedTypes.add("warning");
                allowedTypes.add("error");

                if (!allowedTypes.contains(type))
                    type = "info";


                TextView errorOverlay = (TextView) fragment.getView().findViewById(2131296613);
                TextView infoOverlay = (TextView) fragment.getView().findViewById(2131296614);
                if ("info".equals(type)) {
                    infoOverlay.setText(message);
                    errorOverlay.setVisibility(View.GONE);

                    infoOverlay.setVisibility(View.VISIBLE);
                } else {
                    if ("success".equals(type))
                        errorOverlay.setBackgroundResource(2131231006);
                    else if ("warning".equals(type))
                        errorOverlay.setBackgroundResource(2131231007);
                    else
                        errorOverlay.setBackgroundResource(2131231004);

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
            void hideOverlays() {
                // Hide both the error and the info overlay
                TextView errorOverlay = (TextView) fragment.getView().findViewById(2131296613);
                TextView infoOverlay = (TextView) fragment.getView().findViewById(2131296614);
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
                map.m(minimumZoom);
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
                map.l(maximumZoom);
            }
            @Override
            public String perform() {
                runOnMainThread(() -> setMaxZoom(maximumZoom));
                return null;
            }
        });
    }

}
