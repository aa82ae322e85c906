// Stand-in for MPAndroidChart 3.1.0 YAxis (the library is not served on Maven Central); only the
// AxisDependency enum the app uses.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }
}
