// Stands in for the MPAndroidChart class com.github.mikephil.charting.components.AxisBase:
// labels, label formatter, granularity and limits of one chart axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {

    private static final DecimalFormat SEMPLICE = new DecimalFormat("#,##0.#");

    private boolean drawLabels = true;
    private float granularity = 0f;
    private IAxisValueFormatter valueFormatter;
    protected boolean customMin, customMax;
    protected float axisMinimum, axisMaximum;

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public float getGranularity() { return granularity; }

    public void setValueFormatter(IAxisValueFormatter f) { valueFormatter = f; }

    /** Label of an axis value: through the formatter, else the plain value. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : SEMPLICE.format(value);
    }

    public void setAxisMinimum(float min) { customMin = true; axisMinimum = min; }

    public void setAxisMaximum(float max) { customMax = true; axisMaximum = max; }

    public float getAxisMinimum() { return axisMinimum; }

    public float getAxisMaximum() { return axisMaximum; }

    /** Limits to draw: the ones set, else the data's with 10% room on that side. */
    public void calculate(float dataMin, float dataMax) {
        float min = customMin ? axisMinimum : dataMin;
        float max = customMax ? axisMaximum : dataMax;
        // On an empty range only unset limits move by 1 here; MPAndroidChart moves both, set or
        // not.
        if (min == max) {
            if (!customMin) min -= 1;
            if (!customMax) max += 1;
        }
        float range = Math.abs(max - min);
        axisMinimum = customMin ? min : min - range * 0.1f;
        axisMaximum = customMax ? max : max + range * 0.1f;
    }
}
