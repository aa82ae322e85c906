// Stand-in for the Google Maps SDK class Circle (the real SDK needs Google Play services): keeps
// the values set, with the real defaults; remove() takes it off its GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Circle {
    private final GoogleMap map;
    private final LatLng center;
    private final double radius;
    private int fillColor = 0;
    private int strokeColor = 0xff000000;
    private float strokeWidth = 10;
    private List<PatternItem> strokePattern;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
    }

    public void remove() { map.getCircles().remove(this); }
    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int color) { fillColor = color; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float width) { strokeWidth = width; }
    public List<PatternItem> getStrokePattern() { return strokePattern; }
    public void setStrokePattern(List<PatternItem> pattern) { strokePattern = pattern; }
}
