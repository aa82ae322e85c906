// Stand-in for the Google Maps SDK class StreetViewPanorama (the real SDK needs Google Play
// services): setPosition keeps the requested place, getLocation reads it back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;

public class StreetViewPanorama {
    private StreetViewPanoramaLocation location;

    /** The stand-in's own constructor; SupportStreetViewPanoramaFragment hands one over. */
    public StreetViewPanorama() {
    }

    /**
     * Ignores radius and source; real may fail.
     */
    public void setPosition(LatLng position, int radius, StreetViewSource source) {
        location = new StreetViewPanoramaLocation(position, "");
    }

    public StreetViewPanoramaLocation getLocation() {
        return location;
    }
}
