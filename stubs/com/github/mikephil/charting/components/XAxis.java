// Stands in for the MPAndroidChart class com.github.mikephil.charting.components.XAxis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    /**
     * Only BOTTOM exists here; MPAndroidChart's XAxis has more positions and defaults to TOP.
     */
    public enum XAxisPosition { BOTTOM }

    /** The labels are always drawn under the plot, the only position there is. */
    public void setPosition(XAxisPosition pos) {
    }
}
