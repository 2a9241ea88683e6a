/*
 * Creates a bar chart view from parallel x-label and y-value lists, building a LinearLayout and
 * two axis-label TextViews from the given context.
 */
package v3.smarttech.fms4.user.view.customview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class BarChart {

    fun getBarChartView(context: Context, xLabels: ArrayList<String>, yValues: ArrayList<Double>, xLabel: String, yLabel: String, barColor: Color): View {
        val mainLayout: LinearLayout = LinearLayout(context)
        val yAxisLabel = TextView(context)
        val xAxisLabel = TextView(context)
        // Each call returns a new layout instance.
        return mainLayout
    }

}
