// Stand-in for the AMap SDK (com.amap.api.maps): the map object; keeps markers, polylines, camera and the marker click listener, draws nothing.
package com.amap.api.maps;

import android.view.View;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class AMap {
    private static final float MAX_ZOOM = 20f;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Drawing order: later entries are on top. */
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 10f;
    private float minZoomLevel = 3f;
    private OnMarkerClickListener onMarkerClickListener;

    AMap() {
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(minZoomLevel, Math.min(MAX_ZOOM, update.zoom));
    }

    /** Nothing is drawn, so the camera jumps to the end state. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public float getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(float level) {
        minZoomLevel = level;
        if (zoom < level) zoom = level;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The style is ignored here, while the AMap SDK applies it to the drawn map.
     */
    public void setCustomMapStyle(CustomMapStyleOptions options) {
    }

    /**
     * The adapter is dropped, so no info window is ever built. The AMap SDK calls it whenever a
     * marker's info window is shown.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /**
     * The listener is only kept: with nothing drawn, no tap ever reaches it. The AMap SDK calls it
     * when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    double[] cameraState() {
        return new double[]{target.latitude, target.longitude, zoom};
    }

    void restoreCamera(double[] state) {
        target = new LatLng(state[0], state[1]);
        zoom = (float) state[2];
    }

    void clear() {
        markers.clear();
        polylines.clear();
    }
}
