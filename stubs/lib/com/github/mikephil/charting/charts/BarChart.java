// Stand-in for MPAndroidChart (com.github.mikephil.charting.charts.BarChart): draws the bars of its
// BarData against a left (and right, when enabled) value axis and a bottom x axis whose labels come from
// the axis' value formatter, with the values over the bars, and reports a tapped bar.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BarChart extends Chart<BarData> {
    private static final DecimalFormat LABEL_FORMAT = new DecimalFormat("###,###,###,##0.##");

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawBarShadow = false;
    private boolean drawValueAboveBar = true;
    private boolean fitBars = false;
    private int maxVisibleValueCount = 100;
    private boolean drawGridBackground = false;

    // The axis ranges and plot area of the last drawing, for taps.
    private float xMin;
    private float xMax;
    private final RectF plot = new RectF();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** A grey bar behind each bar, the full height of the chart. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** Values over the bars (true) or just inside their tops (false). */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** The library draws a border only when told to, and no caller tells it: nothing to colour. */
    public void setBorderColor(int color) {
    }

    /** As setBorderColor: no border is drawn. */
    public void setBorderWidth(float width) {
    }

    /** True: the x axis reaches exactly over the outer bars; false: it ends at their middles. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    /** Values are written only while there are at most this many bars. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /** This chart does not zoom, with or without pinching. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (IBarDataSet set : data.getDataSets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor(0));
        }
    }

    /** Axis label positions from min to max: about labelCount of them at a round step, no closer than granularity. */
    private static List<Float> labelValues(AxisBase axis, float min, float max) {
        List<Float> values = new ArrayList<>();
        double range = Math.abs(max - min);
        if (range == 0 || Double.isInfinite(range)) return values;
        double step = range / axis.getLabelCount();
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        step = Math.ceil(step / magnitude) * magnitude;
        if (step / magnitude > 5) step = 10 * magnitude;
        step = Math.max(step, axis.getGranularity());
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-6; v += step) values.add((float) v);
        return values;
    }

    private String label(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis)
                : LABEL_FORMAT.format(value);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        int count = 0;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
                count++;
            }
        }
        if (count == 0) return;
        float half = data.getBarWidth() / 2f;
        if (fitBars || xMin == xMax) {
            xMin -= half;
            xMax += half;
        }
        // The value range of the left axis, with room above the highest bar (spaceTop) and below the
        // lowest (10%) unless a minimum is set.
        if (axisLeft.getAxisMinimum() != null) yMin = axisLeft.getAxisMinimum();
        float range = Math.abs(yMax - yMin);
        if (range == 0f) {
            yMax += 1f;
            range = 1f;
        }
        if (axisLeft.getAxisMinimum() == null) yMin -= range * 0.1f;
        yMax += range * axisLeft.getSpaceTop() / 100f;

        paint.setTextSize(dp(10f));
        List<Float> yLabels = labelValues(axisLeft, yMin, yMax);
        List<Float> xLabels = labelValues(xAxis, xMin, xMax);
        float yLabelWidth = 0f;
        for (float v : yLabels) yLabelWidth = Math.max(yLabelWidth, paint.measureText(label(axisLeft, v)));
        // A value axis takes its widest label and 5 dp on each side of it.
        plot.set(content.left + (axisLeft.isEnabled() ? yLabelWidth + dp(10f) : 0f),
                content.top + paint.getFontSpacing(),
                content.right - (axisRight.isEnabled() ? yLabelWidth + dp(10f) : 0f),
                content.bottom - (xAxis.isEnabled() ? paint.getFontSpacing() + dp(4f) : 0f));
        float xScale = plot.width() / (xMax - xMin);
        float yScale = plot.height() / (yMax - yMin);

        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plot, paint);
        }
        paint.setColor(Color.rgb(225, 225, 225));
        paint.setStrokeWidth(dp(1f));
        for (float v : yLabels) {
            float y = plot.bottom - (v - yMin) * yScale;
            if (axisLeft.isDrawGridLinesEnabled()) canvas.drawLine(plot.left, y, plot.right, y, paint);
        }
        for (float v : xLabels) {
            float x = plot.left + (v - xMin) * xScale;
            if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, plot.top, x, plot.bottom, paint);
        }

        // Bars grow with the animation: phaseX how many, phaseY how high.
        boolean values = data.isDrawValuesEnabled() && count <= maxVisibleValueCount;
        canvas.save();
        canvas.clipRect(plot.left, content.top, plot.right, plot.bottom);
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            int shown = (int) Math.ceil(set.getEntryCount() * phaseX);
            for (int i = 0; i < shown; i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = plot.left + (e.getX() - half - xMin) * xScale;
                float right = plot.left + (e.getX() + half - xMin) * xScale;
                float base = plot.bottom - (Math.max(yMin, Math.min(0f, yMax)) - yMin) * yScale;
                float top = plot.bottom - (e.getY() * phaseY - yMin) * yScale;
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, plot.top, right, plot.bottom, paint);
                }
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                if (highlighted != null && highlighted.getDataSetIndex() == s && highlighted.getX() == e.getX()) {
                    paint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                }
                if (values && set.isDrawValuesEnabled()) {
                    paint.setColor(data.getValueTextColor());
                    paint.setTextSize(dp(data.getValueTextSize()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    float y = drawValueAboveBar ? Math.min(top, base) - dp(4f) : Math.min(top, base) + paint.getFontSpacing();
                    canvas.drawText(data.formatValue(e.getY()), (left + right) / 2f, y, paint);
                }
            }
        }
        canvas.restore();

        paint.setTextSize(dp(10f));
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            for (float v : xLabels) {
                canvas.drawText(label(xAxis, v), plot.left + (v - xMin) * xScale, plot.bottom + dp(4f) - paint.ascent(), paint);
            }
        }
        drawYAxis(canvas, axisLeft, plot.left, Paint.Align.RIGHT, -dp(5f), yLabels, yMin, yScale);
        drawYAxis(canvas, axisRight, plot.right, Paint.Align.LEFT, dp(5f), yLabels, yMin, yScale);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align, float offset,
                           List<Float> labels, float yMin, float yScale) {
        if (!axis.isEnabled()) return;
        paint.setColor(axis.getAxisLineColor());
        canvas.drawLine(x, plot.top, x, plot.bottom, paint);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(align);
        for (float v : labels) {
            float y = plot.bottom - (v - yMin) * yScale - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(label(axis, v), x + offset, y, paint);
        }
    }

    /** The bar whose x is nearest to the tap, when the tap is inside the plot. */
    @Override
    protected Highlight highlightAt(float x, float y) {
        if (!plot.contains(x, y)) return null;
        float value = xMin + (x - plot.left) / plot.width() * (xMax - xMin);
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (Math.abs(e.getX() - value) < bestDistance) {
                    bestDistance = Math.abs(e.getX() - value);
                    best = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return best;
    }

    @Override
    protected Entry entryFor(Highlight highlight) {
        IBarDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == highlight.getX()) return set.getEntryForIndex(i);
        }
        return null;
    }
}
