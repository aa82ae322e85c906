// Stand-in for the Google Maps SDK class PolylineOptions (the real SDK needs Google Play
// services); only the builder method the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
}
