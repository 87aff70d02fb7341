// Stands in for the MPAndroidChart class com.github.mikephil.charting.components.ComponentBase:
// the text colour every chart component draws with.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private int textColor = Color.BLACK;

    public void setTextColor(int color) { textColor = color; }

    public int getTextColor() { return textColor; }
}
