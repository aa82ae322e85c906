// Stand-in for MPAndroidChart 3.1.0 Entry (the library is not served on Maven Central): one
// (x, y) point; only the members the app calls, plus the real getters.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
}
