// Stand-in for MPAndroidChart 3.1.0 LineChart (the library is not served on Maven Central): a
// plain View that keeps its data, description and x axis so the chart's content can be read;
// only the members the app calls. It draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private Description description;
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) { this.data = data; }
    public LineData getData() { return data; }
    public void setDescription(Description desc) { description = desc; }
    /**
     * Null until set, unlike the real chart's default Description.
     */
    public Description getDescription() { return description; }
    public XAxis getXAxis() { return xAxis; }
}
