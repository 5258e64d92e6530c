// Stand-in for com.github.mikephil.charting.listener.OnChartValueSelectedListener (MPAndroidChart
// 3.0.x, not served here): told by BarChart when a bar is tapped, or a tap hits no bar.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
