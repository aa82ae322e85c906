// Stand-in for the Google Maps SDK class Marker (the real SDK needs Google Play services): keeps
// its options' values with the real setters/getters; remove() takes it off its GoogleMap and
// showInfoWindow() asks the map's InfoWindowAdapter (getInfoWindow, then getInfoContents).
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean draggable;
    private boolean visible;
    private float alpha = 1f;
    private Object tag;
    private boolean infoWindowShown;
    private View infoWindowView;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
        draggable = options.draggable;
        visible = options.visible;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng latlng) { position = latlng; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public void remove() {
        infoWindowShown = false;
        map.getMarkers().remove(this);
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getListener(GoogleMap.InfoWindowAdapter.class);
        infoWindowView = adapter == null ? null : adapter.getInfoWindow(this);
        if (adapter != null && infoWindowView == null) infoWindowView = adapter.getInfoContents(this);
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Stand-in accessor: the icon last given (options or setIcon). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in accessor: the view the InfoWindowAdapter gave at the last showInfoWindow (null = default window). */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
