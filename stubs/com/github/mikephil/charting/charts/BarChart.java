// Stand-in for com.github.mikephil.charting.charts.BarChart (MPAndroidChart 3.0.x, not served
// here): a View that draws the given bar data sets (bars, values, axis labels, grid lines, legend,
// description, the marker of a tapped bar) and reports taps to its OnChartValueSelectedListener.
// No zooming or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class BarChart extends View {
    private static final int Y_LABEL_COUNT = 6;
    private static final int X_LABEL_COUNT = 6;

    private BarData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private MarkerView marker;
    private OnChartValueSelectedListener selectionListener;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    /**
     * Starts true in this stub, whereas MPAndroidChart's bar chart leaves the grid background off
     * until setDrawGridBackground(true) is called.
     */
    private boolean drawGridBackground = true;
    private Highlight highlighted;
    private BarEntry highlightedEntry;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public Legend getLegend() {
        return legend;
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

    public void setData(BarData data) {
        this.data = data;
        highlighted = null;
        highlightedEntry = null;
        invalidate();
    }

    public BarData getBarData() {
        return data;
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        data.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    public float getXChartMin() {
        if (xAxis.isAxisMinCustom()) return xAxis.getAxisMinimum();
        // Without a custom minimum this stub always widens the range by half a bar width, while
        // MPAndroidChart does so only after setFitBars(true) and otherwise starts at the smallest
        // x. For example, entries at x 0 and 4 with width 0.85 span -0.425 to 4.425 here.
        return data == null ? 0f : data.getXMin() - data.getBarWidth() / 2f;
    }

    public float getXChartMax() {
        if (xAxis.isAxisMaxCustom()) return xAxis.getAxisMaximum();
        return data == null ? 0f : data.getXMax() + data.getBarWidth() / 2f;
    }

    public float getYChartMin() {
        if (axisLeft.isAxisMinCustom()) return axisLeft.getAxisMinimum();
        return data == null ? 0f : Math.min(0f, data.getYMin());
    }

    public float getYChartMax() {
        if (axisLeft.isAxisMaxCustom()) return axisLeft.getAxisMaximum();
        float max = data == null ? 0f : Math.max(0f, data.getYMax());
        float range = max - getYChartMin();
        return max + (range == 0f ? 1f : range) * axisLeft.getSpaceTop() / 100f;
    }

    public float getLowestVisibleX() {
        return getXChartMin();
    }

    public float getHighestVisibleX() {
        return getXChartMax();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float px(float x) {
        float range = getXChartMax() - getXChartMin();
        return content.left + (x - getXChartMin()) / (range == 0f ? 1f : range) * content.width();
    }

    private float py(float y) {
        float range = getYChartMax() - getYChartMin();
        return content.bottom - (y - getYChartMin()) / (range == 0f ? 1f : range) * content.height();
    }

    private static String format(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = dp(xAxis.getTextSize());
        content.set(getPaddingLeft() + (axisLeft.isEnabled() ? dp(36) : dp(8)), getPaddingTop() + dp(12),
                getWidth() - getPaddingRight() - (axisRight.isEnabled() ? dp(36) : dp(8)),
                getHeight() - getPaddingBottom() - textHeight - dp(12));
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        if (data == null) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        drawYAxis(canvas, axisLeft, content.left - dp(4), Paint.Align.RIGHT);
        drawYAxis(canvas, axisRight, content.right + dp(4), Paint.Align.LEFT);
        drawXAxis(canvas);
        drawBars(canvas);
        drawLegend(canvas);
        if (description.isEnabled()) {
            paint.setColor(description.getTextColor());
            paint.setTextSize(dp(description.getTextSize()));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - dp(description.getXOffset()),
                    getHeight() - getPaddingBottom() - dp(description.getYOffset()), paint);
        }
        if (marker != null && highlightedEntry != null) {
            marker.refreshContent(highlightedEntry, highlighted);
            canvas.save();
            // This stub centres the marker on the bar and stands it on the bar's top, while
            // MPAndroidChart puts the marker's top-left corner on the value unless the marker
            // supplies an offset.
            canvas.translate(px(highlightedEntry.getX()) - marker.getWidth() / 2f, py(highlightedEntry.getY()) - marker.getHeight());
            marker.draw(canvas);
            canvas.restore();
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float textX, Paint.Align align) {
        if (!axis.isEnabled()) return;
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setTextAlign(align);
        float interval = niceInterval(getYChartMax() - getYChartMin(), Y_LABEL_COUNT);
        if (interval <= 0f) return;
        for (float value = (float) Math.ceil(getYChartMin() / interval) * interval; value <= getYChartMax(); value += interval) {
            float y = py(value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            paint.setColor(axis.getTextColor());
            String label = axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis) : format(value);
            canvas.drawText(label, textX, y + paint.getTextSize() / 3f, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        float min = getXChartMin();
        float max = getXChartMax();
        float interval = niceInterval(max - min, X_LABEL_COUNT);
        if (xAxis.isGranularityEnabled()) interval = Math.max(interval, xAxis.getGranularity());
        if (interval <= 0f) return;
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        boolean top = xAxis.getPosition() == XAxis.XAxisPosition.TOP || xAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE;
        float textY = top ? content.top - dp(4) : content.bottom + paint.getTextSize() + dp(4);
        float offset = xAxis.isCenterAxisLabelsEnabled() ? interval / 2f : 0f;
        for (float value = (float) Math.ceil(min / interval) * interval; value + offset <= max; value += interval) {
            float x = px(value + offset);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                canvas.drawLine(px(value), content.top, px(value), content.bottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            String label = xAxis.getValueFormatter() != null ? xAxis.getValueFormatter().getFormattedValue(value, xAxis) : format(value);
            canvas.drawText(label, x, textY, paint);
        }
    }

    /** range / count rounded up to one significant digit (e.g. 31 -> 40). */
    private static float niceInterval(float range, int count) {
        float interval = range / count;
        if (interval <= 0f) return 0f;
        float magnitude = (float) Math.pow(10, Math.floor(Math.log10(interval)));
        return (float) Math.ceil(interval / magnitude) * magnitude;
    }

    private void drawBars(Canvas canvas) {
        float halfWidth = data.getBarWidth() / 2f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(9));
        canvas.save();
        canvas.clipRect(content);
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = px(entry.getX() - halfWidth);
                float right = px(entry.getX() + halfWidth);
                if (drawBarShadow) {
                    paint.setColor(Color.argb(40, 0, 0, 0));
                    canvas.drawRect(left, content.top, right, content.bottom, paint);
                }
                float top = py(Math.max(entry.getY(), 0f));
                paint.setColor(set.getColor());
                canvas.drawRect(left, top, right, py(Math.min(entry.getY(), 0f)), paint);
                paint.setColor(Color.DKGRAY);
                float textY = drawValueAboveBar ? top - dp(3) : top + paint.getTextSize() + dp(2);
                canvas.drawText(format(entry.getY()), (left + right) / 2f, textY, paint);
            }
        }
        canvas.restore();
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) return;
        float textSize = dp(legend.getTextSize());
        float box = textSize;
        float gap = dp(4);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float width = 0f;
        float lineHeight = textSize + dp(legend.getYEntrySpace()) + gap;
        for (BarDataSet set : data.getDataSets()) {
            float entryWidth = box + gap + paint.measureText(set.getLabel() == null ? "" : set.getLabel()) + gap * 2;
            width = vertical ? Math.max(width, entryWidth) : width + entryWidth;
        }
        float height = vertical ? lineHeight * data.getDataSets().size() : lineHeight;
        RectF area = legend.isDrawInsideEnabled() ? content : new RectF(0, 0, getWidth(), getHeight());
        float x;
        switch (legend.getHorizontalAlignment()) {
            case RIGHT: x = area.right - dp(legend.getXOffset()) - width; break;
            case CENTER: x = area.centerX() - width / 2f; break;
            default: x = area.left + dp(legend.getXOffset());
        }
        float y;
        switch (legend.getVerticalAlignment()) {
            case TOP: y = area.top + dp(legend.getYOffset()); break;
            case CENTER: y = area.centerY() - height / 2f; break;
            default: y = area.bottom - dp(legend.getYOffset()) - height;
        }
        for (BarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, y, x + box, y + box, paint);
            paint.setColor(legend.getTextColor());
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x + box + gap, y + box - textSize * 0.15f, paint);
            if (vertical) {
                y += lineHeight;
            } else {
                x += box + gap + paint.measureText(label) + gap * 2;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() != MotionEvent.ACTION_UP || data == null) return super.onTouchEvent(event);
        // Tapping the bar that is already selected selects it again here and calls onValueSelected
        // once more, whereas MPAndroidChart clears the selection and calls onNothingSelected.
        highlighted = null;
        highlightedEntry = null;
        float halfWidth = data.getBarWidth() / 2f;
        for (int s = 0; s < data.getDataSets().size() && highlighted == null; s++) {
            BarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                if (event.getX() >= px(entry.getX() - halfWidth) && event.getX() <= px(entry.getX() + halfWidth)) {
                    highlighted = new Highlight(entry.getX(), entry.getY(), s);
                    highlightedEntry = entry;
                    break;
                }
            }
        }
        if (selectionListener != null) {
            if (highlightedEntry != null) {
                selectionListener.onValueSelected(highlightedEntry, highlighted);
            } else {
                selectionListener.onNothingSelected();
            }
        }
        invalidate();
        return true;
    }
}
