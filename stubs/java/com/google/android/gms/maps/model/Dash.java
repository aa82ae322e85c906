// Stand-in for the Google Maps SDK class Dash (the real SDK needs Google Play services).
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = length;
    }
}
