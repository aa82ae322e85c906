// Stand-in for the Google Maps SDK class Polyline (the real SDK needs Google Play services): keeps
// the points and the values set, with the real defaults; remove() takes it off its GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final List<LatLng> points;
    private int color = 0xff000000;
    private float width = 10;
    private int jointType = 0;
    private List<PatternItem> pattern;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public void remove() { map.getPolylines().remove(this); }
    /**
     * Gives the stored list itself, so changes to it change this line, unlike the SDK, whose
     * getPoints returns a copy.
     */
    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public int getJointType() { return jointType; }
    public void setJointType(int jointType) { this.jointType = jointType; }
    public List<PatternItem> getPattern() { return pattern; }
    public void setPattern(List<PatternItem> pattern) { this.pattern = pattern; }
}
