// Stand-in for the Google Maps SDK class PatternItem (the real SDK needs Google Play services):
// a piece of a stroke pattern (Dash, Gap).
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
