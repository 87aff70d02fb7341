// Stands in for the MPAndroidChart class com.github.mikephil.charting.charts.LineChart: each set's
// line, its fill, circles and value labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Lines are always straight segments and circles are solid at 4 dp, while the library offers
 * curved modes and by default draws larger circles with a hole.
 */
public class LineChart extends Chart<LineData> {

    /** Value labels are drawn only for sets with fewer entries than this. */
    private static final int MAX_VALORI = 100;
    private static final DecimalFormat SEMPLICE = new DecimalFormat("#,##0.#");

    /**
     * Never sized to this view, unlike the library, which passes formatters the chart's own
     * handler.
     */
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float spazioX() {
        return 0f;
    }

    @Override
    protected void disegnaDati(Canvas c) {
        List<LineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            LineDataSet set = sets.get(s);
            List<Entry> punti = set.getValues();
            if (punti.isEmpty()) continue;

            Path linea = new Path();
            for (int i = 0; i < punti.size(); i++) {
                Entry e = punti.get(i);
                if (i == 0) linea.moveTo(px(e.getX()), py(e.getY()));
                else linea.lineTo(px(e.getX()), py(e.getY()));
            }
            if (set.isDrawFilledEnabled()) {
                Path area = new Path(linea);
                area.lineTo(px(punti.get(punti.size() - 1).getX()), plot.bottom);
                area.lineTo(px(punti.get(0).getX()), plot.bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                c.drawPath(area, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * dp);
            paint.setColor(set.getColor(0));
            c.drawPath(linea, paint);

            paint.setStyle(Paint.Style.FILL);
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                for (Entry e : punti) c.drawCircle(px(e.getX()), py(e.getY()), 4 * dp, paint);
            }
            if (punti.size() < MAX_VALORI) {
                IValueFormatter f = set.getValueFormatter();
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(9 * dp);
                paint.setTextAlign(Paint.Align.CENTER);
                for (Entry e : punti) {
                    String testo = f != null ? f.getFormattedValue(e.getY(), e, s, viewPortHandler) : SEMPLICE.format(e.getY());
                    c.drawText(testo, px(e.getX()), py(e.getY()) - 6 * dp, paint);
                }
            }
        }
    }
}
