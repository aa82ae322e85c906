// Stand-in for the Google Maps SDK interface OnStreetViewPanoramaReadyCallback (the real SDK needs
// Google Play services).
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
