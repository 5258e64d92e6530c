/*
 * Supplies only the bar data to GraphHandler. It reads the visits array from last to first and
 * pairs an SpO2 bar with a pulse bar for each visit.
 */
package com.melleza.pdf;

import android.graphics.Color;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import app.data2.StringIds2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SpO2 chart: the blood-pressure chart screen with two bars per reading, SpO2 and pulse.
 */
public class GraphHandlerSpo2 extends GraphHandler {

    @Override
    protected BarData buildData() throws JSONException {
        ArrayList<BarEntry> spo2Values = new ArrayList<>();
        ArrayList<BarEntry> pulseValues = new ArrayList<>();
        int count = 0;
        for (int i = visits.length() - 1; i >= 0; i--) {
            JSONObject visitRecord = visits.getJSONObject(i);
            count++;
            // x starts at 2, since count is raised before use and then 1 is added: three visits
            // give x 2, 3 and 4, with the last array entry at 2. Both values must be integer
            // strings, or parseInt throws.
            spo2Values.add(new BarEntry(count + 1, Integer.parseInt(visitRecord.getString("spo2"))));
            pulseValues.add(new BarEntry(count + 1, Integer.parseInt(visitRecord.getString("pulse"))));
        }
        BarDataSet spo2Set = new BarDataSet(spo2Values, getString(StringIds2.spo2));
        BarDataSet pulseSet = new BarDataSet(pulseValues, getString(StringIds2.pulse));
        spo2Set.setColor(Color.rgb(65, 157, 219));
        pulseSet.setColor(Color.rgb(242, 247, 158));
        return new BarData(spo2Set, pulseSet);
    }
}
