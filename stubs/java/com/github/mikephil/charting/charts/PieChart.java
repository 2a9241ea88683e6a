// Stand-in for MPAndroidChart's PieChart (see Chart).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    private float rotationAngle;
    private float holeRadius;
    private CharSequence centerText = "";

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These four setters keep nothing here, while MPAndroidChart's PieChart stores each setting
     * and draws with it.
     */
    public void setDrawHoleEnabled(boolean enabled) {}

    public void setHoleColor(int color) {}

    public void setTransparentCircleAlpha(int alpha) {}

    public void setDrawCenterText(boolean enabled) {}

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }
}
