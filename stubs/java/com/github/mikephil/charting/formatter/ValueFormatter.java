// Stand-in for MPAndroidChart 3.1.0 ValueFormatter (the library is not served on Maven Central);
// only getAxisLabel, which the app overrides.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {
    public String getAxisLabel(float value, AxisBase axis) {
        return String.valueOf(value);
    }
}
