// Stand-in for MPAndroidChart 3.1.0 ILineDataSet (the library is not served on Maven Central);
// only the real read members a chart's content is read with.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    String getLabel();
    int getEntryCount();
    Entry getEntryForIndex(int index);
    int getColor();
}
