// Stand-in for MPAndroidChart 3.1.0 Description (the library is not served on Maven Central): the
// chart's description label.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "Description Label";

    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
}
