// Stand-in for the Google Maps SDK class CameraUpdate (the real SDK needs Google Play services):
// a camera move made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition old) {
        if (position != null) return position;
        return new CameraPosition(target != null ? target : old.target, zoom != null ? zoom : old.zoom,
                old.tilt, old.bearing);
    }
}
