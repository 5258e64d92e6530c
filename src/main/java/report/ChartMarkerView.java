/*
 * Sets the marker's text to the highlighted entry's y value, with at most one decimal, before the
 * base class positions the marker.
 */
package report;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import app.data2.ViewIds;

import java.text.DecimalFormat;

/**
 * Marker drawn above the selected bar of a chart, showing that bar's value.
 */
public class ChartMarkerView extends MarkerView {
    private final TextView valueText;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        valueText = findViewById(ViewIds.markerText);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The pattern drops a zero fraction and rounds to one place: 12.0 shows as 12, and 12.34
        // shows as 12.3.
        valueText.setText(new DecimalFormat("#.#").format(e.getY()));
        super.refreshContent(e, highlight);
    }
}
