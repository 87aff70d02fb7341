// Stands in for the MPAndroidChart class com.github.mikephil.charting.data.DataSet: entries, label,
// colours and value labels shared by line and bar sets.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> values;
    private final String label;
    private int[] colors = { Color.rgb(140, 234, 255) };
    private int valueTextColor = Color.BLACK;
    private IValueFormatter valueFormatter;

    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<T> getValues() { return values; }

    public String getLabel() { return label; }

    public void setColor(int color) { colors = new int[] { color }; }

    /** Entry i takes colour i (wrapping round when there are fewer colours). */
    public void setColors(int... colors) { this.colors = colors; }

    /**
     * The array from setColors is used uncopied here; MPAndroidChart copies it.
     */
    public int getColor(int index) { return colors[index % colors.length]; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    public int getValueTextColor() { return valueTextColor; }

    public void setValueFormatter(IValueFormatter f) { valueFormatter = f; }

    public IValueFormatter getValueFormatter() { return valueFormatter; }
}
