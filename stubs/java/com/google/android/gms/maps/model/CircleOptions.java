// Stand-in for the Google Maps SDK class CircleOptions (the real SDK needs Google Play services);
// only the builder methods the app calls.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) { this.center = center; return this; }
    public CircleOptions radius(double radius) { this.radius = radius; return this; }
}
