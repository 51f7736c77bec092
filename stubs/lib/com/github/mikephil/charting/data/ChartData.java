// Stand-in for MPAndroidChart (com.github.mikephil.charting.data.ChartData): how a chart writes the values
// of its entries (formatter, text size in dp, text colour), and whether taps may select entries.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.PercentFormatter;

import java.text.DecimalFormat;

/**
 * Settings stay on this object in this stub, whereas in MPAndroidChart setValueTextSize,
 * setValueTextColor, setValueFormatter and setHighlightEnabled pass the value on to every data
 * set.
 */
public abstract class ChartData {
    private static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("###,###,###,##0.##");

    private PercentFormatter valueFormatter;
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;
    private boolean highlightEnabled = true;
    private boolean drawValues = true;

    public void setValueFormatter(PercentFormatter formatter) {
        valueFormatter = formatter;
    }

    public String formatValue(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : DEFAULT_FORMAT.format(value);
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
