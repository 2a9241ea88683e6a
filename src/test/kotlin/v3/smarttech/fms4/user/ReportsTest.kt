/*
 * Tests the dashboard, trip-report and vehicle-detail screens of MainActivity under Robolectric,
 * against the local web service that TestHost starts before each test. Each test logs in through
 * TestHost, opens a drawer item and picks a date range in the picker fragment. It then runs the
 * main looper through waitFor until the answer shows and checks the views. Expected figures come
 * from the data file TestHost loads. For alice every card fills, while for carol the GPS chart
 * stays empty and the vehicle-detail request fails.
 */
package v3.smarttech.fms4.user

import android.app.AlertDialog
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import v3.smarttech.fms4.user.TestHost.alertMessage
import v3.smarttech.fms4.user.TestHost.clickAlertButton
import v3.smarttech.fms4.user.TestHost.login
import v3.smarttech.fms4.user.TestHost.openDrawerItem
import v3.smarttech.fms4.user.TestHost.pickRange
import v3.smarttech.fms4.user.TestHost.waitFor
import v3.smarttech.fms4.user.TestHost.waitForNewAlert
import v3.smarttech.fms4.user.view.MainActivity

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @Before
    fun start() = TestHost.start()

    @Test
    fun dashboardChartsSummariseUsersVehicles() {
        val main = screen("alice", "alice123", R.id.nav_dashboard)
        val gps = chart<PieChart>(main, R.id.viewGpsSignal, R.id.pieChart)
        // The first data object is kept so that the reload at the end can be detected by identity.
        val gpsData = waitFor("the dashboard") { gps.data }
        assertEquals(listOf(75f, 25f), gpsData.dataSet.entries.map { it.y })
        assertEquals("4\nTotal", gps.centerText)
        // The formatter turns a slice value into a percentage with one decimal: 75f gives "75.0%".
        assertEquals("75.0%", gpsData.valueFormatter.getFormattedValue(75f))
        val ignition = chart<PieChart>(main, R.id.viewIgnitionStatus, R.id.pieChart)
        assertEquals(listOf(50f, 50f), ignition.data.dataSet.entries.map { it.y })
        // The connection bars must add up to the same 4 as the GPS centre text. The sum goes
        // through Double because Kotlin's sumOf has no Float overload.
        assertEquals(4f, chart<BarChart>(main, R.id.viewConnectionStatus, R.id.barChart).data.dataSet.entries.sumOf { it.y.toDouble() }.toFloat())
        // The ten speed buckets also total 4 (2 + 1 + 1).
        assertEquals(listOf(2f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f),
            chart<BarChart>(main, R.id.viewSpeedSummary, R.id.barChart).data.dataSet.entries.map { it.y })

        // Clicking the From date reopens the picker, and pickRange waits for that fragment to
        // appear.
        main.findViewById<View>(R.id.fromDate).performClick()
        // Months count from 1 here, so 12 is December.
        pickRange(main.supportFragmentManager, Triple(2026, 12, 10), Triple(2026, 12, 12))
        assertEquals("10 Dec 2026", main.findViewById<TextView>(R.id.tvFrom).text.toString())
        // This waits for a new data object (!==) rather than equal values, since the reloaded
        // range may give the same figures. A refresh that reused the old object would time out
        // after 20 seconds.
        waitFor("the reloaded dashboard") { gps.data.takeIf { it !== gpsData } }
    }

    @Test
    fun dashboardWithoutReportsKeepsOtherCharts() {
        val main = screen("carol", "carol123", R.id.nav_dashboard)
        val speed = chart<BarChart>(main, R.id.viewSpeedSummary, R.id.barChart)
        // The speed chart is awaited because the GPS chart never gets data for this user.
        waitFor("the dashboard") { speed.data }
        assertNull(chart<PieChart>(main, R.id.viewGpsSignal, R.id.pieChart).data)
        val ignition = chart<PieChart>(main, R.id.viewIgnitionStatus, R.id.pieChart)
        // With a total of 0, the ignition chart is still built, with two zero slices.
        assertEquals("0\nTotal", ignition.centerText)
        assertEquals(listOf(0f, 0f), ignition.data.dataSet.entries.map { it.y })
        // The connection chart keeps all 6 bars even when there is nothing to count.
        assertEquals(6, chart<BarChart>(main, R.id.viewConnectionStatus, R.id.barChart).data.dataSet.entries.size)
    }

    @Test
    fun tripReportsShowRowPerDay() {
        val main = screen("alice", "alice123", R.id.nav_trip)
        // 3 to 9 Dec is six days apart, within the cap, so no alert appears.
        pickRange(main.supportFragmentManager, Triple(2026, 12, 3), Triple(2026, 12, 9))
        val rows = tripRows(main)
        // Rows exist only for days with trips: 07 Dec has none and gets no row.
        assertEquals(listOf("03", "04", "05", "06", "08", "09"), rows.map { it.text(R.id.tvDate) })
        assertEquals(listOf("Dec", "2 Trip(s)", "01:35:00", "53.4 km"),
            listOf(R.id.tvMonth, R.id.tvNoOfTrips, R.id.tvTimeTaken, R.id.tvDistance).map { rows[0].text(it) })
        // The timeline joins rows, so the first row hides its top line and the last row hides its
        // bottom line.
        assertEquals(View.INVISIBLE, rows.first().findViewById<View>(R.id.llLineTop).visibility)
        assertEquals(View.VISIBLE, rows.first().findViewById<View>(R.id.llLineBottom).visibility)
        assertEquals(View.INVISIBLE, rows.last().findViewById<View>(R.id.llLineBottom).visibility)
        assertEquals("09 Dec 2026", main.findViewById<TextView>(R.id.tvTo).text.toString())
    }

    @Test
    fun tripReportsCapRangeAndShowNoRecord() {
        val main = screen("alice", "alice123", R.id.nav_trip)
        // 1 to 12 Dec exceeds the seven-day cap, which raises the alert checked next.
        pickRange(main.supportFragmentManager, Triple(2026, 12, 1), Triple(2026, 12, 12))
        assertEquals("Range of date selected are more than 7 days", alertMessage())
        clickAlertButton(AlertDialog.BUTTON_POSITIVE)
        // After OK, the end is moved to 08 Dec, seven days after the chosen start, and the trips
        // reload for that range.
        waitFor("the capped trips") { main.findViewById<TextView>(R.id.tvTo).text.toString().takeIf { it == "08 Dec 2026" } }
        assertEquals(listOf("03", "04", "05", "06", "08"), tripRows(main).map { it.text(R.id.tvDate) })

        main.findViewById<View>(R.id.btnSearch).performClick()
        pickRange(main.supportFragmentManager, Triple(2026, 12, 13), Triple(2026, 12, 14))
        // The old message is passed so that the earlier cap alert, still the latest until another
        // shows, is not taken as the answer.
        assertEquals("No trip records found.", waitForNewAlert("Range of date selected are more than 7 days"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pbNoRecord).visibility)
    }

    @Test
    fun vehicleDetailsFillEveryFieldWithinCappedRange() {
        val main = screen("alice", "alice123", R.id.nav_vehicle)
        pickRange(main.supportFragmentManager, Triple(2026, 12, 1), Triple(2026, 12, 12))
        clickAlertButton(AlertDialog.BUTTON_POSITIVE)
        // 297.2 Km is the distance for the capped 1 to 8 Dec range.
        waitFor("the capped details") { main.text(R.id.tvDistance).takeIf { it == "297.2 Km" } }
        assertEquals("08 Dec 2026", main.text(R.id.tvTo))

        main.findViewById<View>(R.id.fromDate).performClick()
        pickRange(main.supportFragmentManager, Triple(2026, 12, 10), Triple(2026, 12, 12))
        waitFor("the details") { main.text(R.id.tvDistance).takeIf { it == "128.3 Km" } }
        assertEquals("42.0 Km/hr", main.text(R.id.tvCurrentSpeed))
        // Field ids repeat across cards; tvTotalFuelUsage, for instance, shows "14.2 Ltr" here and
        // "14.2" in the engine card. Each lookup is therefore scoped to its card.
        assertEquals(listOf("Ahmad Razak", "Northwind Logistics", "WXY 1234", "Kedai Runcit Sdn Bhd", "Toyota Hiace", "Van",
                "48210.5 Km", "14.2 Ltr", "29.7 Km/hr", "Asia/Kuala_Lumpur"),
            listOf(R.id.tvDriverName, R.id.tvOrganization, R.id.tvPlateNo, R.id.tvCustomer, R.id.tvModel, R.id.tvASsetType,
                R.id.tvTotalMileage, R.id.tvTotalFuelUsage, R.id.tvAverageSpeed, R.id.tvTimeZone).map { main.findViewById<View>(R.id.driverDetails).text(it) })
        assertEquals(listOf("14.2", "48210.5", "88.5", "2100", "29.7", "1520"),
            listOf(R.id.tvTotalFuelUsage, R.id.tvTotalMileage, R.id.tvTemperature, R.id.tvEngineSpeed, R.id.tvVehicleSpeed, R.id.tvOperatingHours)
                .map { main.findViewById<View>(R.id.vehicleSpeedEngineSpeed).text(it) })
        assertEquals(listOf("12.6 V", "75.0%"), listOf(R.id.tvMainPowerVoltage, R.id.tvFuelPercentage).map { main.findViewById<View>(R.id.vehicleDetails).text(it) })
        assertTrue(main.findViewById<ToggleButton>(R.id.toggleCruiseControl).isChecked)
    }

    @Test
    fun choosingAnotherVehicleShowsItsDetails() {
        val main = screen("alice", "alice123", R.id.nav_vehicle)
        // The wait ends only once the spinner holds more than one vehicle. Selecting index 1
        // before picking the range makes that range's request use the second vehicle.
        waitFor("the vehicle list") { main.findViewById<Spinner>(R.id.vehicleSelectionSpinner).takeIf { it.count > 1 } }.setSelection(1)
        pickRange(main.supportFragmentManager, Triple(2026, 12, 10), Triple(2026, 12, 12))
        waitFor("the second vehicle's details") { main.findViewById<View>(R.id.driverDetails).text(R.id.tvPlateNo).takeIf { it == "WXY 5678" } }
    }

    @Test
    fun vehicleDetailsFailureResetsFields() {
        val main = screen("carol", "carol123", R.id.nav_vehicle)
        pickRange(main.supportFragmentManager, Triple(2026, 12, 10), Triple(2026, 12, 12))
        // Passing null accepts the first alert that has any message.
        assertEquals("No vehicle details found.", waitForNewAlert(null))
        // On failure the fields show "-", and units stay attached, as in "- Km/hr".
        assertEquals("-", main.findViewById<View>(R.id.driverDetails).text(R.id.tvDriverName))
        assertEquals("- Km/hr", main.findViewById<View>(R.id.driverDetails).text(R.id.tvAverageSpeed))
        assertEquals("- V", main.findViewById<View>(R.id.vehicleDetails).text(R.id.tvMainPowerVoltage))
        assertEquals("", main.text(R.id.tvFrom))
    }

    /**
     * Logs in, then opens the drawer item on the MainActivity that login returns.
     */
    private fun screen(username: String, password: String, item: Int) = login(username, password).also { openDrawerItem(it, item) }

    /**
     * The card is looked up first because cards reuse one chart id, for instance pieChart in both
     * the GPS and ignition cards. T is unchecked, so a wrong type fails with ClassCastException at
     * the caller.
     */
    private fun <T : View> chart(main: MainActivity, card: Int, chart: Int): T = main.findViewById<View>(card).findViewById(chart)

    private fun tripRows(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.lvTrips)
        val adapter = waitFor("the trip rows") { list.adapter?.takeIf { it.itemCount > 0 } }
        // Each row is built by creating and binding a holder per position with view type 0, so
        // every row is checked whether or not the list laid it out.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).also { row -> adapter.bindViewHolder(row, it) }.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
