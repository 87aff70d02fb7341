// Stands in for the MPAndroidChart class com.github.mikephil.charting.charts.BarChart: one bar per
// entry, from 0 to its value, kept within the left-axis limits.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BarData;

import java.util.List;

/**
 * Bar width is fixed here, while the library takes it from BarData; there is no touch, zoom or
 * highlighting.
 */
public class BarChart extends Chart<BarData> {

    /** Bar width in x units. */
    private static final float LARGHEZZA = 0.85f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getData() {
        return data;
    }

    @Override
    protected float spazioX() {
        return 0.5f;
    }

    @Override
    protected void disegnaDati(Canvas c) {
        for (BarDataSet set : data.getDataSets()) {
            List<BarEntry> barre = set.getValues();
            for (int i = 0; i < barre.size(); i++) {
                BarEntry e = barre.get(i);
                float cima = Math.max(plot.top, Math.min(plot.bottom, py(e.getY())));
                float base = Math.max(plot.top, Math.min(plot.bottom, py(0)));
                paint.setColor(set.getColor(i));
                c.drawRect(px(e.getX() - LARGHEZZA / 2), Math.min(cima, base),
                        px(e.getX() + LARGHEZZA / 2), Math.max(cima, base), paint);
            }
        }
    }
}
