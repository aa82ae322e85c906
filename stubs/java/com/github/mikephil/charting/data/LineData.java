// Stand-in for MPAndroidChart 3.1.0 LineData (the library is not served on Maven Central): keeps
// its data sets; only the members the app calls, plus the real getters.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() { return dataSets; }
    public int getDataSetCount() { return dataSets.size(); }
    /**
     * Bad index throws; real returns null.
     */
    public ILineDataSet getDataSetByIndex(int index) { return dataSets.get(index); }
}
