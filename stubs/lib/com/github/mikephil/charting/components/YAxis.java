// Stand-in for MPAndroidChart (com.github.mikephil.charting.components.YAxis): a value axis of a bar chart,
// with the room left above the highest value, in percent of the range.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float spaceTop = 10f;

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /** The library draws the zero line only when told to, and no caller tells it: nothing to colour. */
    public void setZeroLineColor(int color) {
    }
}
