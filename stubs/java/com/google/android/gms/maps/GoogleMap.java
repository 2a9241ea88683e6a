// Stand-in for Google Maps' GoogleMap (see MapView): keeps its markers, polylines, camera and map type.
// An animated camera move finishes after its duration on the main looper, and a later move cancels it.
// getMarkers and clickMarker let the host see the markers and tap one, as a user would.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private float minZoom = 2f;
    private int mapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener markerClickListener;
    private CancelableCallback pending;
    private Runnable pendingFinish;

    public void moveCamera(CameraUpdate update) {
        cancelPending();
        camera = update.applyTo(camera, minZoom);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 1000, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The camera jumps at once and only the callback waits, whereas Google Maps moves it over
        // the duration.
        moveCamera(update);
        if (callback != null) {
            pending = callback;
            pendingFinish = () -> {
                pending = null;
                callback.onFinish();
            };
            handler.postDelayed(pendingFinish, durationMs);
        }
    }

    private void cancelPending() {
        if (pending != null) {
            CancelableCallback cancelled = pending;
            handler.removeCallbacks(pendingFinish);
            pending = null;
            cancelled.onCancel();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints());
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * Unlike Google Maps, the adapter is dropped, so no custom info window is ever drawn.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {}

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void clickMarker(Marker marker) {
        // When the listener returns false, Google Maps also centres the camera on the marker; this
        // only calls showInfoWindow, which is empty here.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }
}
