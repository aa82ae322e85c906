// Stand-in for MPAndroidChart 3.1.0 XAxis (the library is not served on Maven Central).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
