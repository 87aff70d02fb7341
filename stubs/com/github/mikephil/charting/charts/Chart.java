// Stands in for the MPAndroidChart class com.github.mikephil.charting.charts.Chart: the View both
// charts share; it draws the left-axis labels, the x labels and the legend, and places the plot.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/**
 * Unlike the library's Chart, this View draws no axis lines, grid lines or highlights and has no
 * touch or zoom; the whole layout is worked out again in each onDraw.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    /**
     * Always five left-axis labels here, while the library's axis takes its label count from
     * setLabelCount, six by default.
     */
    private static final int ETICHETTE_Y = 5;

    protected T data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * The right axis only holds settings and is never drawn, while the library draws it by
     * default.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float dp;
    /** Where the data go, in pixels. */
    protected final RectF plot = new RectF();
    private float minX, maxX;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    /** No description is drawn. */
    public void setDescription(Description desc) {
    }

    /** Draws at once, without the animation. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Room left and right of the outer entries, in x units. */
    protected abstract float spazioX();

    protected abstract void disegnaDati(Canvas c);

    protected float px(float x) {
        return plot.left + (x - minX) / (maxX - minX) * plot.width();
    }

    protected float py(float y) {
        float min = axisLeft.getAxisMinimum();
        return plot.bottom - (y - min) / (axisLeft.getAxisMaximum() - min) * plot.height();
    }

    @Override
    protected void onDraw(Canvas c) {
        // With no data nothing is drawn, where the library shows its no-data text instead.
        if (data == null) return;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry e : set.getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;
        float ultimaX = maxX;
        minX -= spazioX();
        maxX += spazioX();
        if (minX == maxX) {
            minX -= 0.5f;
            maxX += 0.5f;
        }
        axisLeft.calculate(minY, maxY);

        float testo = 10 * dp;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(testo);

        // Left-axis labels, evenly spaced from the axis minimum to its maximum.
        String[] etichetteY = new String[ETICHETTE_Y];
        float larghezzaY = 0;
        float minAsse = axisLeft.getAxisMinimum(), maxAsse = axisLeft.getAxisMaximum();
        if (axisLeft.isDrawLabelsEnabled()) {
            for (int i = 0; i < ETICHETTE_Y; i++) {
                etichetteY[i] = axisLeft.getFormattedLabel(minAsse + (maxAsse - minAsse) * i / (ETICHETTE_Y - 1));
                larghezzaY = Math.max(larghezzaY, paint.measureText(etichetteY[i]));
            }
        }
        // The right margin leaves room for half the last x label.
        float larghezzaX = paint.measureText(xAxis.getFormattedLabel(ultimaX)) + 8 * dp;
        plot.set(getPaddingLeft() + larghezzaY + 6 * dp, getPaddingTop() + testo + 6 * dp,
                getWidth() - getPaddingRight() - larghezzaX / 2, getHeight() - getPaddingBottom() - 3 * testo - 8 * dp);

        if (axisLeft.isDrawLabelsEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < ETICHETTE_Y; i++) {
                c.drawText(etichetteY[i], plot.left - 4 * dp,
                        py(minAsse + (maxAsse - minAsse) * i / (ETICHETTE_Y - 1)) + testo / 3, paint);
            }
        }

        // X labels under the plot: a round step (1, 2, 5 x 10^n) that leaves room for each label,
        // never finer than the granularity.
        if (xAxis.isDrawLabelsEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            float grezzo = (maxX - minX) / Math.max(1, (int) (plot.width() / larghezzaX));
            float passo = (float) Math.pow(10, Math.floor(Math.log10(grezzo)));
            if (grezzo > 5 * passo) passo *= 10;
            else if (grezzo > 2 * passo) passo *= 5;
            else if (grezzo > passo) passo *= 2;
            passo = Math.max(passo, xAxis.getGranularity());
            for (long k = (long) Math.ceil(minX / passo); k * passo <= maxX; k++) {
                c.drawText(xAxis.getFormattedLabel(k * passo), px(k * passo), plot.bottom + testo + 3 * dp, paint);
            }
        }

        // Legend: a square in the set's colour, then its label.
        float lx = getPaddingLeft() + 4 * dp, ly = getHeight() - getPaddingBottom() - 4 * dp;
        paint.setTextAlign(Paint.Align.LEFT);
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            paint.setColor(set.getColor(0));
            c.drawRect(lx, ly - 8 * dp, lx + 8 * dp, ly, paint);
            lx += 12 * dp;
            paint.setColor(legend.getTextColor());
            c.drawText(set.getLabel(), lx, ly, paint);
            lx += paint.measureText(set.getLabel()) + 12 * dp;
        }

        disegnaDati(c);
    }
}
