/*
 * Shows a dashboard of four charts for the signed-in user's vehicles: GPS signal validity and
 * ignition state as pie charts, and connection gaps and a speed distribution as bar charts. Once
 * the view exists, it shows a progress bar, loads the user's vehicle list and stores the ids. It
 * then requests the dashboard overview for those ids and passes the result to populateDashboardUI,
 * which fills each chart separately. Tapping either date field opens a range picker; the chosen
 * range is written into the two date labels and triggers another overview request. Each network
 * callback touches the view inside try/catch, so a response that arrives after the view is gone is
 * printed instead of thrown.
 */
package v3.smarttech.fms4.user.view

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.aminography.primecalendar.civil.CivilCalendar
import com.aminography.primedatepicker.picker.PrimeDatePicker
import com.aminography.primedatepicker.picker.callback.RangeDaysPickCallback
import com.aminography.primedatepicker.picker.theme.LightThemeFactory
import com.aminography.primedatepicker.picker.theme.base.ThemeFactory
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.helper.UserHandler
import v3.smarttech.fms4.user.helper.WebserviceHandler
import v3.smarttech.fms4.user.model.Connection
import v3.smarttech.fms4.user.model.DashboardOverview
import v3.smarttech.fms4.user.model.GpsSignal
import v3.smarttech.fms4.user.model.Ignition
import v3.smarttech.fms4.user.model.Speed

/**
 * A Fragment, so it lives inside a host activity and reaches its widgets through requireView,
 * which throws IllegalStateException once the view has been destroyed.
 */
class UserDashboardActivity : Fragment() {

    /**
     * Filled by getVehicleSelection and passed unchanged to every getDashboardOverviewInformation
     * call; nothing in this class clears it, so each load appends to what is already there.
     */
    private val vehicleIdList: ArrayList<Int> = arrayListOf();

    /**
     * Formats pie slice values as percentages with one decimal digit and thousands grouping; both
     * pie charts use it.
     */
    class MyValueFormatter : ValueFormatter() {

        /**
         * The 0 digits force at least one integer digit and exactly one fraction digit, so 0f
         * becomes 0.0 and 12.345f becomes 12.3 before the percent sign is added.
         */
        private val mFormat = DecimalFormat("###,###,##0.0")

        override fun getFormattedValue(value: Float): String {
            return mFormat.format(value) + "%"
        }

    }

    companion object {
        /**
         * A plain factory with no arguments: no Bundle is set, so all shown data comes from the
         * network loads.
         */
        fun newInstance() : UserDashboardActivity {
            return UserDashboardActivity()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_dashboard_overview, container, false)

        // Both date fields open the same range picker, which picks the start and end together, so
        // a tap on either field can change both labels.
        view.findViewById<LinearLayout>(R.id.fromDate).setOnClickListener {
            showDatePicker()
        }
        view.findViewById<LinearLayout>(R.id.toDate).setOnClickListener {
            showDatePicker()
        }
        return view
    }

    /**
     * Loading starts here, not in onCreateView, because getVehicleSelection immediately calls
     * requireView to show the progress bar.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getVehicleSelection()
    }

    /**
     * Builds a new bottom-sheet range picker on every call; its callback fills tvFrom and tvTo and
     * then reloads the dashboard.
     */
    private fun showDatePicker() {

        var primeCallback =
            RangeDaysPickCallback { fromCalendar, toCalendar ->

                val dateFormatSelected = SimpleDateFormat("dd MMM yyyy", Locale.US)

                // fromCalendar and toCalendar are the first and last picked days. Locale.US keeps
                // the three-letter month names in English whatever the device language.
                val selectedFromDate: Date = fromCalendar.time
                requireView().findViewById<TextView>(R.id.tvFrom).text = dateFormatSelected.format(selectedFromDate)

                val selectedToDate: Date = toCalendar.time

                requireView().findViewById<TextView>(R.id.tvTo).text = dateFormatSelected.format(selectedToDate)

                // The reload sends the same user id and vehicleIdList as the first load; in this
                // class the chosen range reaches only the two labels.
                getDashboardInformation()

            }

        val theme: ThemeFactory = LightThemeFactory()

        // This one calendar, created at call time, serves as both the picker's opening month and
        // its latest allowed day.
        val civilCalendar = CivilCalendar()

        val primeDatePicker: PrimeDatePicker = PrimeDatePicker

            //datePicker in bottom sheet Dialog
            .bottomSheetWith(civilCalendar)

            //pick ranged days
            .pickRangeDays(primeCallback)

            //prevent selecting days after today
            .maxPossibleDate(civilCalendar)

            //week starts on Monday
            .firstDayOfWeek(Calendar.MONDAY)

            //adding used theme
            .applyTheme(theme).build()

        // The tag names the dialog inside parentFragmentManager, so the picker is owned by the
        // host's manager and not by this fragment's child manager.
        primeDatePicker.show(parentFragmentManager, "SOME_TAG")
    }

    /**
     * Asks WebserviceHandler for the vehicles of UserHandler.user. On success it keeps their ids
     * and starts the first dashboard load; on failure it hides the progress bar and shows the
     * error in a long toast.
     */
    private fun getVehicleSelection() {

        requireView().findViewById<View>(R.id.pbDashboard).visibility = View.VISIBLE

        WebserviceHandler.getVehicleSelection(UserHandler.user.userId).onSuccess { vehicleList ->  
        try{  
            // Only each vehicle's id is kept; an empty list adds nothing, and the dashboard
            // request still runs with no ids.
            vehicleIdList.addAll(vehicleList.map { it.id }) 
            // The first dashboard request runs only after the ids are stored, so it always carries
            // the loaded vehicle list; it shows the spinner again until its own answer.
            requireView().findViewById<View>(R.id.pbDashboard).visibility = View.GONE
            getDashboardInformation()
        }
        catch(e: Exception){
            // Any exception here, such as requireView failing after the view is gone, is printed
            // to standard output, and the dashboard load is not started.
            println("Error in getVehicleSelection.onSuccess e: ${e.message}")
        }
    }
        .onFailure {
            try{
            requireView().findViewById<View>(R.id.pbDashboard).visibility = View.GONE
            // A null or empty message falls back to the fixed text, so the toast is never blank.
            val errorMessage = if(it.message.isNullOrEmpty()) "failed to get vehicle list" else it.message
            Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show()
        }
        catch(e: Exception){
            println("Error in getVehicleSelection.onFailure e: ${e.message}")
        }
    }
    }

    /**
     * Shows the progress bar and requests the overview for the current user and vehicleIdList. The
     * bar is hidden only after populateDashboardUI returns, or in the failure branch.
     */
    private fun getDashboardInformation() {
        requireView().findViewById<View>(R.id.pbDashboard).visibility = View.VISIBLE
        WebserviceHandler.getDashboardOverviewInformation(UserHandler.user.userId, vehicleIdList)
            .onSuccess { dashboardInformation ->
                try {
                    // populateDashboardUI catches errors chart by chart, so it normally returns
                    // and the next line hides the bar even when some charts failed.
                    populateDashboardUI(dashboardInformation)
                    requireView().findViewById<View>(R.id.pbDashboard).visibility = View.GONE
                }
                catch(e: Exception){
                    println("Error in getDashboardOverviewInformation.onSuccess e: ${e.message}")
                }
            }
            .onFailure {
                try{
                    requireView().findViewById<View>(R.id.pbDashboard).visibility = View.GONE
                    // The failure text is the same fallback used by the vehicle load when the
                    // error has no message.
                    val errorMessage = if(it.message.isNullOrEmpty()) "failed to get vehicle list" else it.message
                    Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show()
                }
                catch(e: Exception){
                    println("Error in getDashboardOverviewInformation.onFailure e: ${e.message}")
                }
            }
    }

    /**
     * Fills the four charts in a fixed order, each in its own try block. A null section makes !!
     * throw NullPointerException, which is printed and skipped, so the other charts still draw.
     * For example, a null ignition leaves that pie unchanged while connection and speed are still
     * filled.
     */
    private fun populateDashboardUI(dashboardOverviewInformation: DashboardOverview) {
        
        try{
        populateGpsSignalUI(dashboardOverviewInformation.gpsSignal!!)
        }
        catch(e: Exception){
            println("Error in populateGpsSignalUI. e: ${e.message}")
        }

        try{
        populateIgnitionStatusUI(dashboardOverviewInformation.ignition!!)
        }
        catch(e: Exception){
            println("Error in populateIgnitionStatusUI. e: ${e.message}")
        }
        try{
        populateConnectionStatusUI(dashboardOverviewInformation.connection!!)
        }
        catch(e: Exception){
            println("Error in populateConnectionStatusUI. e: ${e.message}")
        }
        try{
        populateSpeedSummaryUI(dashboardOverviewInformation.speed!!)
        }
        catch(e: Exception){
            println("Error in populateSpeedSummaryUI. e: ${e.message}")
        }
    }

    /**
     * The GPS pie's centre shows total above the word Total. Its two slices take validPercent and
     * invalidPercent as already computed percentages, in that order.
     */
    private fun populateGpsSignalUI(gpsSignal: GpsSignal){
        val chartCard = requireView().findViewById<View>(R.id.viewGpsSignal)

        // Each card holds its own chart with id pieChart, so the lookup goes through chartCard
        // instead of requireView to reach the right one.
        chartCard.findViewById<PieChart>(R.id.pieChart).apply {
            this.setDrawHoleEnabled(true)
            this.setHoleColor(Color.WHITE)
            // Alpha 0 hides the translucent ring the library draws around the hole.
            this.setTransparentCircleAlpha(0)
            // Angle 0 starts the first slice at the right side of the circle instead of the
            // library's default top.
            this.rotationAngle = 0f
            this.legend.isEnabled = false
            // Hole radius is a percent of the pie radius, which leaves the outer 60 percent for
            // the slices.
            this.holeRadius = 40f
            this.animateY(500)
            this.setDrawCenterText(true)
            this.centerText = "${gpsSignal.total}\nTotal"
            this.description.isEnabled = false
            // With touch disabled the pie cannot be rotated or highlighted by tapping.
            this.setTouchEnabled(false)
        }

        var entries = ArrayList<PieEntry>()

        // Slice angles follow each value's share of the sum, so 80 and 20 give four fifths and one
        // fifth, labelled 80.0% and 20.0%.
        entries.add(PieEntry(gpsSignal.validPercent!!.toFloat()))
        entries.add(PieEntry(gpsSignal.invalidPercent!!.toFloat()))

        var dataSet: PieDataSet = PieDataSet(entries, "")

        dataSet.apply {
            this.setDrawIcons(false);
            // Slice space 0 draws the slices with no gap between them.
            this.sliceSpace = 0f;
        }

        var colors: ArrayList<Int> = ArrayList<Int>()

        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.chartColor1
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.chartColor2
        ));

        // Colours apply to slices by index, so the valid share gets chartColor1 and the invalid
        // share chartColor2.
        dataSet.colors = colors

        var data: PieData = PieData(dataSet)
        data.setValueFormatter(MyValueFormatter())
        data.setValueTextSize(10f)
        data.setValueTextColor(Color.WHITE)

        // Setting the data and then calling invalidate redraws the chart with the new entries.
        chartCard.findViewById<PieChart>(R.id.pieChart).data = data
        chartCard.findViewById<PieChart>(R.id.pieChart).invalidate()
    }

    /**
     * Same pie layout as the GPS chart, drawn in viewIgnitionStatus, except that the centre total
     * is on plus off and the percentages are computed here from the two counts.
     */
    private fun populateIgnitionStatusUI(ignition: Ignition){
        val chartCard = requireView().findViewById<View>(R.id.viewIgnitionStatus)

        chartCard.findViewById<PieChart>(R.id.pieChart).apply {
            this.setDrawHoleEnabled(true)
            this.setHoleColor(Color.WHITE)
            this.setTransparentCircleAlpha(0)
            this.rotationAngle = 0f
            this.legend.isEnabled = false
            this.holeRadius = 40f
            this.animateY(500)
            this.setDrawCenterText(true)
            this.centerText = "${(ignition.on + ignition.off)}\nTotal"
            this.description.isEnabled = false
            this.setTouchEnabled(false)
        }

        var entries = ArrayList<PieEntry>()

        // On and off shares in percent. For example, on=30 and off=10 give 75.0 and 25.0. If both
        // are 0, both shares are 0 rather than NaN.
        entries.add(PieEntry(((100.0 * ignition.on) / maxOf(1, ignition.on + ignition.off).toDouble()).toFloat()))
        entries.add(PieEntry(((100.0 * ignition.off) / maxOf(1, ignition.on + ignition.off).toDouble()).toFloat()))

        var dataSet: PieDataSet = PieDataSet(entries, "")

        dataSet.apply {
            this.setDrawIcons(false);
            this.sliceSpace = 0f;
        }

        var colors: ArrayList<Int> = ArrayList<Int>()

        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.chartColor1
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.chartColor2
        ));

        dataSet.colors = colors

        var data: PieData = PieData(dataSet)
        data.setValueFormatter(MyValueFormatter())
        data.setValueTextSize(10f)
        data.setValueTextColor(Color.WHITE)

        chartCard.findViewById<PieChart>(R.id.pieChart).data = data
        chartCard.findViewById<PieChart>(R.id.pieChart).invalidate()
    }

    /**
     * Draws the six connection fields, from moreThan1Hour to moreThan90Days, as bars at x 1 to 6
     * in viewConnectionStatus.
     */
    private fun populateConnectionStatusUI(connection: Connection){
        val chartCard = requireView().findViewById<View>(R.id.viewConnectionStatus)

        chartCard.findViewById<BarChart>(R.id.barChart).apply {
            this.legend.isEnabled = false
            this.description.isEnabled = false
            this.setDrawGridBackground(false)
            this.xAxis.apply {
            this.setPosition(XAxis.XAxisPosition.BOTTOM)
            // With bars at x 1..6 and width 0.8, the first bar spans 0.6..1.4, so a minimum of 0.5
            // leaves a small margin on its left.
            this.axisMinimum = 0.5f
            this.textSize = 8f
            // IndexAxisValueFormatter rounds the x value to an index into this array. Index 0 is
            // blank because no bar sits at x 0, so x 1 shows >1 hr and x 6 shows >90 days.
            this.setValueFormatter(IndexAxisValueFormatter(listOf("", ">1 hr", ">12 hr", ">1 day", ">7 days", ">30 days", ">90 days").toTypedArray()))
            }
            this.axisLeft.apply {
            this.setDrawGridLines(false)
            // Starting the value axis at 0 keeps bar heights proportional to the counts.
            this.axisMinimum = 0f
            this.textSize = 8f
            }
            // The right axis is fully hidden, so only the left axis carries the scale.
            this.axisRight.apply {
            this.setDrawGridLines(false)
            this.setDrawAxisLine(false)
            this.setDrawLabels(false)
            }
            this.setTouchEnabled(false)
        }

        var entries = ArrayList<BarEntry>()

        // Each x value must match its label's index in the formatter array above.
        entries.add(BarEntry(1f, connection.moreThan1Hour.toFloat()))
        entries.add(BarEntry(2f, connection.moreThan12Hours.toFloat()))
        entries.add(BarEntry(3f, connection.moreThan1Day.toFloat()))
        entries.add(BarEntry(4f, connection.moreThan7Days.toFloat()))
        entries.add(BarEntry(5f, connection.moreThan30Days.toFloat()))
        entries.add(BarEntry(6f, connection.moreThan90Days.toFloat()))

        var dataSet: BarDataSet = BarDataSet(entries, "")

        dataSet.apply {
            this.setDrawIcons(false);
        }

        var colors: ArrayList<Int> = ArrayList<Int>()

        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));

        // The library picks a bar's colour by its index modulo the list size. With one colour
        // repeated, every bar looks the same, and the list length need not equal the bar count.
        dataSet.colors = colors

        var data: BarData = BarData(dataSet)
        data.setValueTextSize(8f)
        // Bar width is in x-axis units, so 0.8 leaves a gap of 0.2 between neighbouring bars.
        data.barWidth = 0.8f

        chartCard.findViewById<BarChart>(R.id.barChart).data = data
        chartCard.findViewById<BarChart>(R.id.barChart).invalidate()
    }

    /**
     * Draws the ten speed bands, from _0to10 to moreThan90, as bars at x 0 to 9 in
     * viewSpeedSummary.
     */
    private fun populateSpeedSummaryUI(speed: Speed){
        val chartCard = requireView().findViewById<View>(R.id.viewSpeedSummary)

        chartCard.findViewById<BarChart>(R.id.barChart).apply {
            this.legend.isEnabled = false
            this.description.isEnabled = false
            this.setDrawGridBackground(false)
            this.xAxis.apply {
            this.setPosition(XAxis.XAxisPosition.BOTTOM)
            this.textSize = 5f
            // Bars at x = 0..9 with width 0.5. A minimum of -0.5 and a maximum of 9.5 leave room
            // for the bars at 0 and 9, which span -0.25..0.25 and 8.75..9.25.
            this.axisMinimum = -0.5f
            this.axisMaximum = 9.5f
            this.spaceMin = 0.5f
            this.spaceMax = 0.5f
            // Labels start at index 0 here because the first bar sits at x 0, unlike the
            // connection chart, whose first label is blank.
            this.setValueFormatter(IndexAxisValueFormatter(listOf("0-10", "10-20", "20-30", "30-40", "40-50", "50-60", "60-70", "70-80", "80-90", ">90").toTypedArray()))
            }
            this.axisLeft.apply {
            this.setDrawGridLines(false)
            this.textSize = 5f
            this.axisMinimum = 0f
            }
            this.axisRight.apply {
            this.setDrawGridLines(false)
            this.setDrawAxisLine(false)
            this.setDrawLabels(false)
            }
            this.setTouchEnabled(false)
        }

        var entries = ArrayList<BarEntry>()

        entries.add(BarEntry(0f, speed._0to10.toFloat()))
        entries.add(BarEntry(1f, speed._10to20.toFloat()))
        entries.add(BarEntry(2f, speed._20to30.toFloat()))
        entries.add(BarEntry(3f, speed._30to40.toFloat()))
        entries.add(BarEntry(4f, speed._40to50.toFloat()))
        entries.add(BarEntry(5f, speed._50to60.toFloat()))
        entries.add(BarEntry(6f, speed._60to70.toFloat()))
        entries.add(BarEntry(7f, speed._70to80.toFloat()))
        entries.add(BarEntry(8f, speed._80to90.toFloat()))
        entries.add(BarEntry(9f, speed.moreThan90.toFloat()))

        var dataSet: BarDataSet = BarDataSet(entries, "")

        dataSet.apply {
            this.setDrawIcons(false);
        }

        var colors: ArrayList<Int> = ArrayList<Int>()

        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));
        colors.add(ContextCompat.getColor(
            requireContext(),
            R.color.barChartColor
        ));

        dataSet.colors = colors

        var data: BarData = BarData(dataSet)
        // Counts are drawn above the bars with the library's default formatter, without the
        // percent sign the pies add.
        data.setDrawValues(true)
        // Width 0.5 leaves half a unit between neighbouring bars, matching the axis bounds set
        // above.
        data.barWidth = 0.5f

        chartCard.findViewById<BarChart>(R.id.barChart).data = data
        chartCard.findViewById<BarChart>(R.id.barChart).invalidate()
    }
}
