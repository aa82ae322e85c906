// Stand-in for the Google Maps SDK (play-services-maps) class GoogleMap: the real map is a renderer
// that needs Google Play services, which can't run here. Only the members the app calls. It keeps
// what is added (markers, circles, polylines), the camera, the map type and the listeners, so that
// tests can read them and fire the listeners (getMarkers/getCircles/getPolylines/getListener are
// the stand-in's own accessors).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Map<Class<?>, Object> listeners = new HashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;

    /** The stand-in's own constructor; SupportMapFragment.getMapAsync hands one over. */
    public GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    /** Moves at once; like the real map, the camera-idle listener is told afterwards on the main thread. */
    public final void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        new Handler(Looper.getMainLooper()).post(() -> {
            OnCameraIdleListener listener = getListener(OnCameraIdleListener.class);
            if (listener != null) listener.onCameraIdle();
        });
    }

    /**
     * Jumps at once here; the real map animates over time before going idle.
     */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored here; the real map insets its controls and camera centre by this padding.
     */
    public final void setPadding(int left, int top, int right, int bottom) {
    }

    /** False when the style is not a JSON array, as the real map reports a style it can't parse. */
    public final boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) { listeners.put(InfoWindowAdapter.class, adapter); }
    public final void setOnMarkerClickListener(OnMarkerClickListener l) { listeners.put(OnMarkerClickListener.class, l); }
    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { listeners.put(OnInfoWindowClickListener.class, l); }
    public final void setOnMapClickListener(OnMapClickListener l) { listeners.put(OnMapClickListener.class, l); }
    public final void setOnMapLongClickListener(OnMapLongClickListener l) { listeners.put(OnMapLongClickListener.class, l); }
    public final void setOnCameraIdleListener(OnCameraIdleListener l) { listeners.put(OnCameraIdleListener.class, l); }

    /** Stand-in accessor: the live list of markers on the map (Marker.remove takes one off). */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Stand-in accessor: the live list of circles on the map. */
    public List<Circle> getCircles() {
        return circles;
    }

    /** Stand-in accessor: the live list of polylines on the map. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Stand-in accessor: the listener or adapter last set for the given type (e.g. OnMarkerClickListener.class), or null. */
    public <T> T getListener(Class<T> type) {
        return type.cast(listeners.get(type));
    }
}
