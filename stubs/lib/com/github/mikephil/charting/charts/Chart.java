// Stand-in for MPAndroidChart (com.github.mikephil.charting.charts.Chart): the base of PieChart and
// BarChart. A View that lays out the legend and description around the chart body its subclass draws,
// animates the body in, and reports a tapped entry through OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData> extends View {
    protected T data;
    protected Highlight highlighted;
    /** How far the animation has got, 0 to 1, along x and y. */
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final float[] extraOffsets = new float[4];
    private OnChartValueSelectedListener listener;
    private boolean highlightPerTap = true;
    private float downX;
    private float downY;
    protected boolean dragging;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Room kept free around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    /** Drags here stop when the finger lifts; there is no fling to slow down. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** The chart holds no drawables or bitmaps to let go of when detached. */
    public void setUnbindEnabled(boolean enabled) {
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTap;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void animateY(int durationMillis) {
        runPhase(durationMillis, false, true);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        runPhase(durationMillisX, true, false);
        runPhase(durationMillisY, false, true);
    }

    private void runPhase(int durationMillis, boolean x, boolean y) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            if (x) phaseX = (float) a.getAnimatedValue();
            if (y) phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** The legend's labels and colours, one per slice or data set. */
    protected abstract void collectLegend(List<String> labels, List<Integer> colors);

    /** Draws the chart itself (no legend, no description) into content. */
    protected abstract void drawChart(Canvas canvas, RectF content);

    /** The entry under a tap at (x, y), or null. */
    protected abstract Highlight highlightAt(float x, float y);

    protected abstract Entry entryFor(Highlight highlight);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12f));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        RectF content = new RectF(getPaddingLeft() + dp(extraOffsets[0]), getPaddingTop() + dp(extraOffsets[1]),
                getWidth() - getPaddingRight() - dp(extraOffsets[2]), getHeight() - getPaddingBottom() - dp(extraOffsets[3]));
        float legendTop = drawLegend(canvas, content);
        if (!legend.isDrawInsideEnabled()) {
            content.bottom = legendTop;
        }
        drawChart(canvas, content);
        if (description.isEnabled()) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(8f));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), content.right, content.bottom, paint);
        }
    }

    /**
     * Draws the legend along the bottom of area, left aligned, entries in a row (wrapped to more rows
     * when word wrap is on) and returns the top of the legend.
     */
    private float drawLegend(Canvas canvas, RectF area) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        paint.setTextSize(dp(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        float form = dp(legend.getFormSize());
        float lineHeight = Math.max(form, paint.getFontSpacing()) + dp(legend.getYEntrySpace());
        // First place the entries in rows, then draw the rows from the bottom up.
        List<List<Integer>> rows = new ArrayList<>();
        List<Integer> row = new ArrayList<>();
        float x = 0f;
        for (int i = 0; i < labels.size(); i++) {
            float width = form + dp(5f) + paint.measureText(labels.get(i));
            if (legend.isWordWrapEnabled() && !row.isEmpty() && x + width > area.width()) {
                rows.add(row);
                row = new ArrayList<>();
                x = 0f;
            }
            row.add(i);
            x += width + dp(legend.getXEntrySpace());
        }
        if (!row.isEmpty()) rows.add(row);
        float top = area.bottom - dp(legend.getYOffset()) - rows.size() * lineHeight;
        for (int r = 0; r < rows.size(); r++) {
            float baseline = top + (r + 1) * lineHeight - paint.descent();
            x = area.left;
            for (int i : rows.get(r)) {
                paint.setColor(colors.get(i));
                float formTop = baseline - (paint.descent() - paint.ascent()) / 2f - form / 2f + paint.descent();
                canvas.drawRect(x, formTop, x + form, formTop + form, paint);
                x += form + dp(5f);
                paint.setColor(Color.BLACK);
                canvas.drawText(labels.get(i), x, baseline, paint);
                x += paint.measureText(labels.get(i)) + dp(legend.getXEntrySpace());
            }
        }
        return rows.isEmpty() ? area.bottom : top - dp(legend.getYOffset());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                    onDrag(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** A drag over the chart; only the pie chart turns with it. */
    protected void onDrag(MotionEvent event) {
    }

    /** A tap selects the entry under it, or, on the selected entry or on no entry, selects nothing. */
    private void onTap(float x, float y) {
        if (!highlightPerTap || !data.isHighlightEnabled()) return;
        Highlight h = highlightAt(x, y);
        if (h == null || (highlighted != null && highlighted.getX() == h.getX()
                && highlighted.getDataSetIndex() == h.getDataSetIndex())) {
            highlighted = null;
            if (listener != null) listener.onNothingSelected();
        } else {
            highlighted = h;
            if (listener != null) listener.onValueSelected(entryFor(h), h);
        }
        invalidate();
    }
}
