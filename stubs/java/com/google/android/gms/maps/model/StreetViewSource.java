// Stand-in for the Google Maps SDK class StreetViewSource (the real SDK needs Google Play
// services): the two real constants.
package com.google.android.gms.maps.model;

public final class StreetViewSource {
    public static final StreetViewSource DEFAULT = new StreetViewSource("DEFAULT");
    public static final StreetViewSource OUTDOOR = new StreetViewSource("OUTDOOR");

    private final String name;

    private StreetViewSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "StreetViewSource:" + name;
    }
}
