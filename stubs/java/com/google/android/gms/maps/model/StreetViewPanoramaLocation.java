// Stand-in for the Google Maps SDK class StreetViewPanoramaLocation (the real SDK needs Google Play
// services): where a StreetViewPanorama was sent.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }
}
