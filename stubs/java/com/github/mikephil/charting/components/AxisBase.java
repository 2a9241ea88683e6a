// Stand-in for MPAndroidChart's AxisBase (see Chart).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private float axisMinimum;
    private float axisMaximum;
    private float spaceMin;
    private float spaceMax;
    private ValueFormatter valueFormatter = new ValueFormatter();

    /**
     * These three draw switches keep nothing here, whereas MPAndroidChart's AxisBase records each
     * one for drawing.
     */
    public void setDrawGridLines(boolean enabled) {}

    public void setDrawAxisLine(boolean enabled) {}

    public void setDrawLabels(boolean enabled) {}

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getSpaceMin() {
        return spaceMin;
    }

    public void setSpaceMin(float space) {
        spaceMin = space;
    }

    public float getSpaceMax() {
        return spaceMax;
    }

    public void setSpaceMax(float space) {
        spaceMax = space;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
