// Stand-in for the Google Maps SDK interface OnMapReadyCallback (the real SDK needs Google Play
// services); only the member the app uses.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
