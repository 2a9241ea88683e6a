// Stand-in for MPAndroidChart's ChartData (see Chart): one data set and how its values are drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class ChartData<T extends DataSet<?>> {
    private final T dataSet;
    private ValueFormatter valueFormatter = new ValueFormatter();

    public ChartData(T dataSet) {
        this.dataSet = dataSet;
    }

    public T getDataSet() {
        return dataSet;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setValueTextSize(float size) {}

    public void setValueTextColor(int color) {}

    public void setDrawValues(boolean enabled) {}
}
