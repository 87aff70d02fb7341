// Stands in for the MPAndroidChart class com.github.mikephil.charting.components.YAxis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** true: the axis starts at 0; false: its minimum comes from the data again. */
    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) setAxisMinimum(0f);
        else customMin = false;
    }
}
