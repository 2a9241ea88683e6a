// Stand-in for MPAndroidChart's Legend (see Chart).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {}
