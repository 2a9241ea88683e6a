// Stand-in for MPAndroidChart's ValueFormatter (see Chart).
package com.github.mikephil.charting.formatter;

public class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
