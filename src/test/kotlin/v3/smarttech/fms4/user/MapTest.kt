/*
 * Checks the map fragment's two tabs against the host's data. On the last-location tab it covers
 * the vehicle filter that decides the markers, the map type and zoom buttons, the two-minute
 * refresh, and the immobilise and mobilise commands from a marker's pop-up. On the track-history
 * tab, a picked date range draws a route that the playback buttons step through, and a range over
 * seven days is refused. lastLocation and trackHistory sign in and wait for a tab's page and its
 * map. passTime moves scheduled work forward, while waitRealTime lets real time pass for the
 * service's answers.
 */
package v3.smarttech.fms4.user

import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import v3.smarttech.fms4.user.TestHost.alertMessage
import v3.smarttech.fms4.user.TestHost.clickAlertButton
import v3.smarttech.fms4.user.TestHost.descendants
import v3.smarttech.fms4.user.TestHost.login
import v3.smarttech.fms4.user.TestHost.passTime
import v3.smarttech.fms4.user.TestHost.pickRange
import v3.smarttech.fms4.user.TestHost.tapWord
import v3.smarttech.fms4.user.TestHost.waitFor
import v3.smarttech.fms4.user.TestHost.waitForNewAlert
import v3.smarttech.fms4.user.TestHost.waitRealTime
import v3.smarttech.fms4.user.view.FmsUserMapActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @Before
    fun start() = TestHost.start()

    @Test
    fun lastLocationFilterDecidesMarkers() {
        val (view, map) = lastLocation("alice", "alice123")
        val selections = view.findViewById<LinearLayout>(R.id.lvVehicleSelections)
        // Each group label is followed by its subgroup with the vehicle count in brackets; check
        // boxes are left out, so only these labels remain.
        assertEquals(listOf("North Fleet", "Vans (2)", "North Fleet", "Trucks (1)", "City Fleet", "Cars (1)"),
            selections.descendants<TextView>().filter { it !is CheckBox }.map { it.text.toString() })
        applyFilter(view)
        assertEquals(listOf("WXY 1234", "WXY 5678", "TRK 9012", "CAR 3456"), map.markers.map { it.title })
        // The first vehicle's heading, shown as northEast in the pop-up test, gives 45 degrees,
        // and the third's gives 270.
        assertEquals(45f, map.markers[0].rotation)
        assertEquals(270f, map.markers[2].rotation)
        // The snippet is the reading's time and speed, on two lines.
        assertEquals("15/12/2026 08:30:00\n42 km/hr", map.markers[0].snippet)

        // Unchecking a subgroup and then opening and closing the panel without a search still
        // applies the choice: the list is hidden and that subgroup's marker is gone.
        subgroupCheckBox(selections, "Trucks (1)").performClick()
        view.findViewById<View>(R.id.llVehicleFilter).performClick()
        view.findViewById<View>(R.id.llVehicleFilter).performClick()
        assertEquals(listOf("WXY 1234", "WXY 5678", "CAR 3456"), map.markers.map { it.title })
        assertEquals(View.GONE, selections.visibility)

        // Checking the subgroup again and searching brings all four markers back.
        subgroupCheckBox(selections, "Trucks (1)").performClick()
        applyFilter(view)
        assertEquals(4, map.markers.size)

        // Unchecking the van subgroup and then checking one van brings back only that van; titles
        // are compared as a set, so order is not checked.
        subgroupCheckBox(selections, "Vans (2)").performClick()
        vehicleCheckBox(selections, "WXY 1234").performClick()
        applyFilter(view)
        assertEquals(setOf("WXY 1234", "TRK 9012", "CAR 3456"), map.markers.map { it.title }.toSet())
    }

    @Test
    fun mapTypeAndZoomButtonsReachTheMap() {
        val (view, map) = lastLocation("alice", "alice123")
        for ((button, type) in listOf(R.id.btnSateliteMap to GoogleMap.MAP_TYPE_SATELLITE, R.id.btnTerrainMap to GoogleMap.MAP_TYPE_TERRAIN,
                R.id.btnHybridMap to GoogleMap.MAP_TYPE_HYBRID, R.id.btnNormalMap to GoogleMap.MAP_TYPE_NORMAL)) {
            view.findViewById<View>(button).performClick()
            // Each type change is waited for rather than asserted at once.
            waitFor("map type $type") { map.mapType.takeIf { it == type } }
        }
        val zoom = map.cameraPosition.zoom
        view.findViewById<View>(R.id.btnZoomIn).performClick()
        // Each zoom button moves the camera by exactly one level.
        assertEquals(zoom + 1, map.cameraPosition.zoom)
        view.findViewById<View>(R.id.btnZoomOut).performClick()
        assertEquals(zoom, map.cameraPosition.zoom)
    }

    @Test
    fun lastLocationRefreshesEveryTwoMinutes() {
        val (view, map) = lastLocation("alice", "alice123")
        val selections = view.findViewById<LinearLayout>(R.id.lvVehicleSelections)
        waitRealTime(Duration.ofSeconds(1)) // the screen asks three times at its start; the last answers land too
        val row = selections.getChildAt(0)
        vehicleCheckBox(selections, "WXY 5678").performClick()
        passTime(Duration.ofSeconds(119))
        waitRealTime(Duration.ofSeconds(1))
        // At 119 s the row is still the same object, so no refresh has rebuilt the filter yet.
        assertSame(row, selections.getChildAt(0))
        passTime(Duration.ofSeconds(1))
        // The 120th second starts the refresh; its answer builds new rows, so the first child is
        // no longer the saved one.
        waitFor("the refreshed answer, which builds the filter anew") { selections.getChildAt(0).takeIf { it !== row } }
        // The rebuilt filter keeps the vehicle unchecked before the refresh unchecked, so a search
        // leaves it out.
        assertFalse(vehicleCheckBox(selections, "WXY 5678").isChecked)
        applyFilter(view)
        assertEquals(listOf("WXY 1234", "TRK 9012", "CAR 3456"), map.markers.map { it.title })
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen, on which the pop-up's buttons are in sight
    fun immobiliseAsksForKeyCode() {
        val (view, map) = lastLocation("alice", "alice123")
        applyFilter(view)
        map.clickMarker(map.markers.first { it.title == "WXY 5678" })
        // This vehicle's pop-up hides the immobiliser button.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnImmobilizer).visibility)

        map.clickMarker(map.markers.first { it.title == "WXY 1234" })
        val popup = ShadowDialog.getLatestDialog()
        // The pop-up's speed starts with a space and uses km/h, unlike the marker snippet's km/hr.
        assertEquals(listOf("WXY 1234", "15/12/2026 08:30:00", " 42 km/h", "northEast", "Valid", "Jalan Ampang, Kuala Lumpur", "1520 Hrs", "75 %"),
            listOf(R.id.mapDialogPlateNo, R.id.timestamp, R.id.speed, R.id.heading, R.id.gps_validity, R.id.location, R.id.tvEngineHours, R.id.tvFuelLevel)
                .map { popup.findViewById<TextView>(it).text.toString() })
        tapWord(popup.window!!.decorView, "Immobilise")
        assertEquals("Immobilise Vehicle?", alertMessage())
        clickAlertButton(AlertDialog.BUTTON_POSITIVE)
        val keypad = ShadowDialog.getLatestDialog()
        // Two digits and unlock give a wrong code; clear then empties the entry, so only the four
        // digits that follow are checked.
        press(keypad, R.id.btnKeypad1, R.id.btnKeypad3, R.id.btnUnlock)
        assertEquals("Incorrect key code.", ShadowToast.getTextOfLatestToast())
        press(keypad, R.id.btnClear, R.id.btnKeypad2, R.id.btnKeypad4, R.id.btnKeypad6, R.id.btnKeypad8, R.id.btnUnlock)
        // A right code closes the keypad at once; the success toast comes only with the service's
        // answer.
        assertFalse(keypad.isShowing)
        waitFor("the immobilise answer") { ShadowToast.getTextOfLatestToast().takeIf { it == "Immobilise successfully" } }
    }

    @Test
    fun vehicleReportedWithoutReadingsShowsNoNulls() {
        val (view, map) = lastLocation("carol", "carol123")
        applyFilter(view)
        // With no time and no speed the snippet keeps only its newline and unit, never the text
        // null.
        assertEquals("\n km/hr", map.markers.single().snippet)
    }

    @Test
    fun mobiliseWithoutKeyCodeSendsAtOnce() {
        val (view, map) = lastLocation("bob", "bob123")
        applyFilter(view)
        map.clickMarker(map.markers.single())
        // For this account's vehicle, confirming the alert alone sends the command, with no
        // keypad.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnMobilizer).performClick()
        assertEquals("Mobilise Vehicle?", alertMessage())
        clickAlertButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the mobilise answer") { ShadowToast.getTextOfLatestToast().takeIf { it == "Mobilise successfully" } }
    }

    @Test
    fun trackHistoryDrawsRouteAndPlaysIt() {
        val (maps, view, map) = trackHistory()
        // A single day: from and to are the same date.
        pickRange(maps.childFragmentManager, Triple(2026, 12, 12), Triple(2026, 12, 12))
        waitFor("the route") { map.polylines.singleOrNull() }
        val markers = map.markers
        // Twelve points give twelve markers; only the first (green, hue 120) and the last (red,
        // hue 0) are visible, and the ten between are hidden.
        assertEquals(12, markers.size)
        assertEquals(12, map.polylines.single().points.size)
        assertTrue(markers.first().isVisible && markers.first().icon.hue == 120f)
        assertTrue(markers.last().isVisible && markers.last().icon.hue == 0f)
        assertTrue(markers.subList(1, 11).none { it.isVisible })

        val counter = view.findViewById<TextView>(R.id.tvTrackHistoryCounter)
        // Play moves from point 1 to point 2 at once, and each 500 ms after that moves one more
        // point.
        tapWord(view, "Play/Pause")
        assertEquals("2", counter.text.toString())
        assertEquals("12/12/2026 08:05:00", view.findViewById<TextView>(R.id.tvTrackHistoryTimestamp).text.toString())
        assertEquals("25.0 km/hr", view.findViewById<TextView>(R.id.tvTrackHistorySpeed).text.toString())
        passTime(Duration.ofMillis(500))
        assertEquals("3", counter.text.toString())
        assertEquals(R.drawable.car_top_view_30px, map.markers[2].icon.resourceId)
        assertEquals(45f, map.markers[2].rotation)
        // A second press pauses, so the counter holds at 3.
        press(view, R.id.btnPlay)
        passTime(Duration.ofMillis(500))
        assertEquals("3", counter.text.toString())
        // Resuming moves one point at once and skip next one more, so 3 becomes 5.
        press(view, R.id.btnPlay, R.id.btnSkipNext)
        assertEquals("5", counter.text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.llTrackHistoryInformation).visibility)

        // Skip moves one point, rewind goes to point 1 and fast forward to point 12; both ends
        // hold, so skipping past 1 or 12 stays put.
        val steps = listOf(R.id.btnSkipNext to "6", R.id.btnSkipPrevious to "5", R.id.btnRewind to "1", R.id.btnSkipPrevious to "1",
            R.id.btnFastForward to "12", R.id.btnSkipNext to "12")
        for ((button, expected) in steps) {
            press(view, button)
            assertEquals(expected, counter.text.toString())
        }
        // Play at the last point hides the information panel, and the next skip lands on point 2
        // rather than staying at 12.
        press(view, R.id.btnPlay)
        assertEquals(View.GONE, view.findViewById<View>(R.id.llTrackHistoryInformation).visibility)
        press(view, R.id.btnSkipNext)
        assertEquals("2", counter.text.toString())
    }

    @Test
    fun trackHistoryCapsRangeAtSevenDays() {
        val (maps, view, _) = trackHistory()
        // From the 4th to the 13th is more than seven days apart.
        pickRange(maps.childFragmentManager, Triple(2026, 12, 4), Triple(2026, 12, 13))
        assertEquals("Range of date selected are more than 7 days", alertMessage())
        clickAlertButton(AlertDialog.BUTTON_POSITIVE)
        // Confirming the warning leads to a no-history alert, and the from field stays empty.
        assertEquals("No track history found.", waitForNewAlert("Range of date selected are more than 7 days"))
        assertEquals("", view.findViewById<TextView>(R.id.tvFrom).text.toString())
    }

    /**
     * Pages are found by the tag f followed by the position, the default naming of
     * FragmentStateAdapter; the wait ends once the page has a view.
     */
    private fun mapFragment(maps: FmsUserMapActivity, position: Int): Fragment =
        waitFor("map tab $position") { maps.childFragmentManager.findFragmentByTag("f$position")?.takeIf { it.view != null } }

    private fun mapOf(fragment: Fragment): GoogleMap {
        var map: GoogleMap? = null
        // getMapAsync answers later, so waitFor polls until the callback has set map.
        fragment.requireView().findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        return waitFor("the map") { map }
    }

    private fun maps(username: String, password: String) =
        login(username, password).supportFragmentManager.findFragmentById(R.id.flContent) as FmsUserMapActivity

    /** The last location tab, once its vehicle filter is built. */
    private fun lastLocation(username: String, password: String): Pair<View, GoogleMap> {
        // Tab 0, last location, is the page shown first after sign-in.
        val fragment = mapFragment(maps(username, password), 0)
        val view = fragment.requireView()
        // The filter rows are built from the service's answer, so any child means the answer has
        // arrived.
        waitFor("the vehicle filter") { view.findViewById<LinearLayout>(R.id.lvVehicleSelections).takeIf { it.childCount > 0 } }
        return view to mapOf(fragment)
    }

    private fun trackHistory(): Triple<FmsUserMapActivity, View, GoogleMap> {
        val maps = maps("alice", "alice123")
        // Selecting the second tab makes its page be created.
        maps.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val fragment = mapFragment(maps, 1)
        return Triple(maps, fragment.requireView(), mapOf(fragment))
    }

    private fun applyFilter(view: View) {
        // Opens the filter panel and presses search, which leaves markers only for the checked
        // vehicles.
        view.findViewById<View>(R.id.llVehicleFilter).performClick()
        view.findViewById<View>(R.id.btnSearch).performClick()
    }

    /**
     * A subgroup's check box sits in the same horizontal row as its label; the first such row
     * holding the label is used.
     */
    private fun subgroupCheckBox(selections: LinearLayout, subgroup: String): CheckBox =
        selections.descendants<LinearLayout>().first { row ->
            row.orientation == LinearLayout.HORIZONTAL && row.descendants<TextView>().any { it.text.toString() == subgroup }
        }.descendants<CheckBox>().first()

    private fun vehicleCheckBox(selections: LinearLayout, label: String): CheckBox =
        selections.descendants<CheckBox>().first { it.text.toString() == label }

    /**
     * Clicks the buttons in the order given, each looked up by id in the dialog.
     */
    private fun press(dialog: Dialog, vararg buttons: Int) = buttons.forEach { dialog.findViewById<View>(it).performClick() }

    /**
     * Same as the dialog form, but looks the buttons up in a view's tree.
     */
    private fun press(view: View, vararg buttons: Int) = buttons.forEach { view.findViewById<View>(it).performClick() }
}
