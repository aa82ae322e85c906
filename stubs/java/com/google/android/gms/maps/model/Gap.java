// Stand-in for the Google Maps SDK class Gap (the real SDK needs Google Play services).
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
