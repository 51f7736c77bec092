// Stand-in for MPAndroidChart (com.github.mikephil.charting.charts.PieChart): draws the slices of its
// PieData (with the gap, colours, entry labels, values or percentages, hole and centre text asked for),
// turns with a drag when rotation is on, and moves a tapped slice out as it reports it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Draws a pie from the one data set and stores its centre and radius for later taps and drags; it
 * departs from MPAndroidChart's PieChart in where the centre text shows, how it breaks into lines,
 * and which of label and value comes first.
 */
public class PieChart extends Chart<PieData> {
    private boolean usePercentValues = false;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private boolean drawEntryLabels = true;
    private boolean rotationEnabled = true;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK;
    private float centerTextSize = 12f;
    private boolean drawCenterText = true;

    // Where the pie was last drawn, for taps and drags.
    private float centerX;
    private float centerY;
    private float radius;
    private float touchAngle;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values are shown as percent of the total instead of as they are. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return drawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** In percent of the pie's radius. */
    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** The half-transparent ring around the hole, in percent of the radius. */
    public float getTransparentCircleRadius() {
        return transparentCircleRadius;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = (angle % 360f + 360f) % 360f;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    /** In dp. */
    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    private float total() {
        PieDataSet set = data.getDataSet();
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.abs(set.getEntryForIndex(i).getY());
        return total;
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        PieDataSet set = data.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            labels.add(set.getEntryForIndex(i).getLabel());
            colors.add(set.getColor(i));
        }
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        PieDataSet set = data.getDataSet();
        float shift = dp(set.getSelectionShift());
        centerX = content.centerX();
        centerY = content.centerY();
        radius = Math.max(0f, Math.min(content.width(), content.height()) / 2f - shift);
        float total = total();
        float holeR = drawHole ? radius * holeRadius / 100f : 0f;
        int slices = 0;
        for (int i = 0; i < set.getEntryCount(); i++) if (set.getEntryForIndex(i).getY() != 0f) slices++;
        float gap = slices > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / Math.max(radius, 1f)) : 0f;

        paint.setStyle(Paint.Style.FILL);
        float start = rotationAngle;
        for (int i = 0; i < set.getEntryCount() && total > 0f; i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getY()) / total * 360f * phaseY;
            if (sweep > 0f) {
                RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                if (highlighted != null && (int) highlighted.getX() == i) {
                    double mid = Math.toRadians(start + sweep / 2f);
                    oval.offset((float) (shift * Math.cos(mid)), (float) (shift * Math.sin(mid)));
                }
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, start + gap / 2f, Math.max(0f, sweep - gap), true, paint);
            }
            start += sweep;
        }

        if (drawHole) {
            if (transparentCircleRadius > holeRadius) {
                paint.setColor(Color.argb(105, 255, 255, 255));
                canvas.drawCircle(centerX, centerY, radius * transparentCircleRadius / 100f, paint);
            }
            paint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, holeR, paint);
            // Centre text is drawn only inside the drawHole branch, so turning the hole off hides
            // it; MPAndroidChart's PieChart still draws its centre text then, across the whole
            // pie.
            if (drawCenterText && centerText.length() > 0) {
                paint.setColor(centerTextColor);
                paint.setTextSize(dp(centerTextSize));
                paint.setTextAlign(Paint.Align.CENTER);
                // Lines break only at newline characters and are never wrapped to the hole's
                // width, unlike MPAndroidChart, which lays the centre text out to fit inside the
                // hole.
                String[] lines = centerText.toString().split("\n");
                float y = centerY - (lines.length - 1) * paint.getFontSpacing() / 2f - (paint.ascent() + paint.descent()) / 2f;
                for (String line : lines) {
                    canvas.drawText(line, centerX, y, paint);
                    y += paint.getFontSpacing();
                }
            }
        }

        // Labels and values sit halfway across the ring (or at 64% of the radius without a hole).
        boolean drawValues = data.isDrawValuesEnabled() && set.isDrawValuesEnabled();
        float labelRadius = drawHole ? (radius + holeR) / 2f : radius * 0.64f;
        paint.setTextAlign(Paint.Align.CENTER);
        start = rotationAngle;
        for (int i = 0; i < set.getEntryCount() && total > 0f; i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = Math.abs(entry.getY()) / total * 360f * phaseY;
            double mid = Math.toRadians(start + sweep / 2f);
            start += sweep;
            if (sweep == 0f) continue;
            float x = centerX + (float) (labelRadius * Math.cos(mid));
            float y = centerY + (float) (labelRadius * Math.sin(mid));
            boolean label = drawEntryLabels && entry.getLabel() != null;
            if (label) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(entry.getLabel(), x, y, paint);
            }
            if (drawValues) {
                float value = usePercentValues ? Math.abs(entry.getY()) / total * 100f : entry.getY();
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(dp(data.getValueTextSize()));
                // With both shown, the entry label sits at the ring point and the value one line
                // below it; MPAndroidChart puts the value at that point and the label one line
                // below.
                canvas.drawText(data.formatValue(value), x, label ? y + paint.getFontSpacing() : y, paint);
            }
        }
    }

    private float angleOf(float x, float y) {
        return (float) ((Math.toDegrees(Math.atan2(y - centerY, x - centerX)) + 360.0) % 360.0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) touchAngle = angleOf(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDrag(MotionEvent event) {
        if (!rotationEnabled) return;
        float angle = angleOf(event.getX(), event.getY());
        setRotationAngle(rotationAngle + angle - touchAngle);
        touchAngle = angle;
        invalidate();
    }

    @Override
    protected Highlight highlightAt(float x, float y) {
        float total = total();
        if (total <= 0f || Math.hypot(x - centerX, y - centerY) > radius) return null;
        float angle = (angleOf(x, y) - rotationAngle + 360f) % 360f;
        PieDataSet set = data.getDataSet();
        float end = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            end += Math.abs(set.getEntryForIndex(i).getY()) / total * 360f;
            if (angle < end) return new Highlight(i, set.getEntryForIndex(i).getY(), 0);
        }
        return null;
    }

    @Override
    protected Entry entryFor(Highlight highlight) {
        return data.getDataSet().getEntryForIndex((int) highlight.getX());
    }
}
