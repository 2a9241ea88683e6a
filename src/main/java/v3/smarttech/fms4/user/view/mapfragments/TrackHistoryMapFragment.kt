/*
 * Lets the user pick a vehicle and a range of days, fetches that vehicle's recorded positions and
 * plays them back on a Google Map. The vehicle list fills a spinner, and choosing a vehicle opens
 * a range picker whose result feeds getTrackHistories; on success updateMapMarkers draws a green
 * start pin, a red end pin and a red route line, then fits the camera to them and shows the player
 * bar. trackHistories and markers are read by the same index, trackHistoryWalkThroughCounter,
 * which the player buttons move and refreshMapMarkers uses to place the rotated vehicle icon.
 * Playback chains camera animations through walkThroughTrackHistory, each finished animation
 * advancing one step until a pause, a cancel or running past the last entry ends it. Every map
 * call relies on gMap, which is set only once onMapReady has run.
 */
package v3.smarttech.fms4.user.view.mapfragments

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.aminography.primecalendar.civil.CivilCalendar
import com.aminography.primedatepicker.picker.PrimeDatePicker
import com.aminography.primedatepicker.picker.callback.RangeDaysPickCallback
import com.aminography.primedatepicker.picker.theme.LightThemeFactory
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.helper.UserHandler
import v3.smarttech.fms4.user.helper.WebserviceHandler
import v3.smarttech.fms4.user.model.TrackHistory

/**
 * Implements OnMapReadyCallback so that loadMap can hand the fragment itself to
 * MapView.getMapAsync; the fragment also forwards its own lifecycle events to the embedded
 * MapView.
 */
class TrackHistoryMapFragment : Fragment(), OnMapReadyCallback {
    /**
     * Pause bumps this, which makes a running walk-through stop chaining after its current camera
     * animation ends. Each chain keeps the value it started with, and only a pause moves it.
     */
    var interruptLevelCounter = 0
    private val logTag = "FMS.User.TrackHistoryMapFragment"
    /**
     * Assigned in onCreateView; the lifecycle overrides below use it, so they rely on the view
     * having been created first.
     */
    private lateinit var mapView: MapView
    /**
     * lateinit and assigned only at the end of onMapReady, so any map call made before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gMap: GoogleMap
    /**
     * Passed to setMinZoomPreference in onMapReady; at 0 it leaves the map's own minimum zoom in
     * force.
     */
    private var minZoomLevel = 0.0f
    private var handler: Handler? = null
    /**
     * Holds the route line added by updateMapMarkers; gMap.clear() at the start of the next search
     * removes it from the map.
     */
    private var polyline: Polyline? = null
    /**
     * Scratch slot for the most recently added marker, shared by refreshMapMarkers and
     * updateMapMarkers before each one is appended to markers.
     */
    private var marker: Marker? = null
    /**
     * -1 means no vehicle has been chosen yet; showDatePicker refuses to open while it holds that
     * value.
     */
    internal var selectedVehicleId = -1
    /**
     * Entries come from the web service in route order; the marker loops rewrite each entry's
     * timestamp in place.
     */
    private val trackHistories = ArrayList<TrackHistory>()
    /**
     * Filled in the same order as trackHistories, so entry i's marker sits at index i when every
     * entry produced one.
     */
    private val markers = ArrayList<Marker>()
    /**
     * Decides whether the play button pauses or starts; it is set by start and cleared by pause
     * and stop.
     */
    private var trackHistoryRunning = false
    /**
     * Index of the point currently shown; the player buttons clamp it to the range 0 up to
     * markers.size - 1, while a running walk-through may step past the end.
     */
    var trackHistoryWalkThroughCounter = 0
    /**
     * Changed only by animateVehicle's update listeners; read by refreshVehicleMarker and by the
     * distance computed in walkThroughTrackHistory.
     */
    private var currentVehiclePositionLat = 0f
    private var currentVehiclePositionLon = 0f
    private val vehicleMarkerTitle = "vehicle"
    /**
     * Applied in onMapReady and again after each search, because gMap.clear() leaves the type alone.
     */
    private var mapType = GoogleMap.MAP_TYPE_NORMAL

    companion object {
        fun newInstance(): TrackHistoryMapFragment {
            return TrackHistoryMapFragment()
        }
    }

    /**
     * Search, From and To all open the same range picker, so a new search always starts from a
     * fresh choice of days.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_map_track_history, container, false)
        root.findViewById<LinearLayout>(R.id.fromDate).setOnClickListener {
            showDatePicker()
        }
        root.findViewById<LinearLayout>(R.id.toDate).setOnClickListener {
            showDatePicker()
        }
        // Starts the asynchronous vehicle fetch while the rest of the view is still being wired.
        getVehicleSelection(root)
        root.findViewById<TextView>(R.id.btnSearch).setOnClickListener {
            showDatePicker()
        }
        mapView = root.findViewById(R.id.mapView)
        // MapView needs its onCreate with the saved state before getMapAsync is called in loadMap.
        mapView.onCreate(savedInstanceState)
        loadMap()
        return root
    }

    /**
     * Clears the information panel from any earlier playback before the new fetch replaces the
     * data.
     */
    private fun processSearchForPickedDates(startDate: Date, endDate: Date) {
        hideTrackHistoryInformation()
        getTrackHistories(startDate, endDate)
    }

    /**
     * Shows the progress bar and asks the web service for the user's vehicles; only the success
     * path hides the bar after filling the spinner, and the failure path hides it before showing a
     * toast.
     */
    private fun getVehicleSelection(view: View) {
        view.findViewById<View>(R.id.trackHistoryProgressBar).visibility = View.VISIBLE
        WebserviceHandler.getVehicleSelection(UserHandler.user.userId).onSuccess {
            try {
                val userSelectionVehicle = ArrayList<String>()
                for (vehicleSelection in it) {
                    userSelectionVehicle.add(vehicleSelection.label)
                }
                // Each label's spinner position matches its index in the returned list, which is
                // how onItemSelected maps a position back to a vehicle.
                view.findViewById<Spinner>(R.id.vehicleSelectionSpinner).adapter = ArrayAdapter(requireContext(), R.layout.support_simple_spinner_dropdown_item, userSelectionVehicle)
                view.findViewById<Spinner>(R.id.vehicleSelectionSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        // Besides choosing the vehicle for searches, the pick is written into the
                        // shared UserHandler.user, so other screens reading it see this vehicle.
                        selectedVehicleId = it[position].id
                        UserHandler.user.vehicleId = it[position].id
                        UserHandler.user.vehiclePlateNo = it[position].label
                        // Choosing a vehicle goes straight on to picking the days to search.
                        showDatePicker()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }
                view.findViewById<View>(R.id.trackHistoryProgressBar).visibility = View.GONE
            } catch (ex: Exception) {
                println("Error in getVehicleSelection.onSuccess e: " + ex.message)
            }
        }.onFailure {
            try {
                view.findViewById<View>(R.id.trackHistoryProgressBar).visibility = View.GONE
                var msg = it.message
                // A failure with a null or empty message still gives the user a readable toast.
                if (msg == null || msg.isEmpty()) {
                    msg = "No vehicle record"
                }
                Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
            } catch (ex: Exception) {
                println("Error in getVehicleSelection.onFailure e: " + ex.message)
            }
        }
    }

    /**
     * Opens a bottom-sheet range picker once a vehicle is chosen; the callback shows both days in
     * the From and To fields and either searches directly or caps the range at seven days after
     * asking.
     */
    internal fun showDatePicker() {
        if (selectedVehicleId == -1) {
            Toast.makeText(context, "Invalid vehicle selection", Toast.LENGTH_LONG).show()
        } else {
            val rangeDaysPickCallback = RangeDaysPickCallback { startDate, endDate ->
                val startPickDate = startDate.time
                var endPickDate = endDate.time
                requireView().findViewById<TextView>(R.id.tvFrom).text = SimpleDateFormat("dd MMM yyyy", Locale.US).format(startPickDate)
                requireView().findViewById<TextView>(R.id.tvTo).text = SimpleDateFormat("dd MMM yyyy", Locale.US).format(endPickDate)

                //check date range
                val daysDiff = (endPickDate.time - startPickDate.time) / 1000 / 60 / 60 / 24
                Log.d(logTag + ".showDatePicker", "rangeDaysPickCallback number of days: " + daysDiff)
                // daysDiff comes from integer division of the millisecond gap, so a span of 7 days
                // and 23 hours counts as 7 and searches directly, while a start and end nine days
                // apart give 9 and raise the dialog.
                if (daysDiff > 7) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Range of date selected are more than 7 days")
                    // Replaces the end with start plus seven days; a start and end nine days apart
                    // therefore search from the same start through the seventh day after it.
                    builder.setPositiveButton("Search 7 days of trip") { dialog, whichButton ->
                        val cal = Calendar.getInstance()
                        cal.time = startPickDate
                        cal.add(Calendar.DATE, 7)
                        // endPickDate is a var because this dialog callback overwrites it; the To
                        // field still shows the day the user picked.
                        endPickDate = cal.time
                        processSearchForPickedDates(startPickDate, endPickDate)
                    }
                    // Cancelling reopens the picker so the user can choose a shorter range.
                    builder.setNegativeButton("Cancel Search") { dialog, whichButton ->
                        showDatePicker()
                    }
                    builder.show()
                } else {
                    processSearchForPickedDates(startPickDate, endPickDate)
                }
            }
            val theme = LightThemeFactory()
            val today = CivilCalendar()
            val sevenDaysAgo = CivilCalendar().apply {
                add(Calendar.DATE, -7)
            }
            // The sheet opens on today, and maxPossibleDate(today) stops a future day being
            // picked; weeks start on Monday.
            val datePicker = PrimeDatePicker.bottomSheetWith(today)
                    .pickRangeDays(rangeDaysPickCallback)
                    .maxPossibleDate(today)
                    .firstDayOfWeek(Calendar.MONDAY)
                    .applyTheme(theme)
                    .build()
            datePicker.show(parentFragmentManager, "SOME_TAG")
        }
    }


    /**
     * Shows the player bar and binds its buttons; every button except play first pauses, so a
     * running chain stops advancing before the counter is moved by hand.
     */
    private fun showTrackHistoryPlayer() {
        requireView().findViewById<LinearLayout>(R.id.llTrackHistoryPlayer).setVisibility(View.VISIBLE)
        requireView().findViewById<ImageView>(R.id.btnPlay).setOnClickListener {
            if (trackHistoryRunning) {
                pauseTrackHistoryWalkThrough()
            } else {
                startTrackHistoryWalkThrough()
            }
        }
        // Rewind jumps to the first point and redraws the markers around it.
        requireView().findViewById<ImageView>(R.id.btnRewind).setOnClickListener {
            pauseTrackHistoryWalkThrough()
            trackHistoryWalkThroughCounter = 0
            zoomToCurrentTrackHistory()
        }
        // Steps back one point, clamped at 0, so pressing it on the first point stays there.
        requireView().findViewById<ImageView>(R.id.btnSkipPrevious).setOnClickListener {
            pauseTrackHistoryWalkThrough()
            trackHistoryWalkThroughCounter--
            if (trackHistoryWalkThroughCounter <= 0) {
                trackHistoryWalkThroughCounter = 0
            }
            zoomToCurrentTrackHistory()
        }
        // Steps forward one point, clamped to the last index; with five markers a press at index 4
        // stays at 4.
        requireView().findViewById<ImageView>(R.id.btnSkipNext).setOnClickListener {
            pauseTrackHistoryWalkThrough()
            trackHistoryWalkThroughCounter++
            if (trackHistoryWalkThroughCounter >= markers.size - 1) {
                trackHistoryWalkThroughCounter = markers.size - 1
            }
            zoomToCurrentTrackHistory()
        }
        // Jumps to the last point; the last index always keeps its red end pin, so no vehicle icon
        // is drawn there.
        requireView().findViewById<ImageView>(R.id.btnFastForward).setOnClickListener {
            pauseTrackHistoryWalkThrough()
            trackHistoryWalkThroughCounter = markers.size - 1
            zoomToCurrentTrackHistory()
        }
    }

    /**
     * Removes every current marker and rebuilds one per entry, so the single vehicle icon lands at
     * trackHistoryWalkThroughCounter while the start and end pins stay put.
     */
    private fun refreshMapMarkers() {
        for (oldMarker in markers) {
            oldMarker.remove()
        }
        // Emptying the list after removing the markers keeps the indices of the new markers
        // aligned with trackHistories.
        markers.clear()
        var markerCount = 0
        val polylineOptions = PolylineOptions()
                .width(5f)
                .color(Color.RED)
                .geodesic(true)
        val vehicleIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_top_view_30px)
        var vehicleHeading = 0f
        // markerCount is the entry's index; it still advances when an entry throws, so later
        // entries keep their own index.
        for (trackHis in trackHistories) {
            try {
                val position = LatLng(trackHis.latitude, trackHis.longitude)
                polylineOptions.add(position)
                val options: MarkerOptions
                // Index 0 always gets the green start pin, even when the walk-through
                // counter is 0, so the vehicle icon first shows at index 1.
                if (markerCount <= 0) {
                    options = MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                            .visible(true)
                } else if (markerCount >= trackHistories.size - 1) {
                    // The last index gets the red end pin, even when the counter points at it.
                    options = MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                            .visible(true)
                } else if (markerCount == trackHistoryWalkThroughCounter) {
                    // Only a middle index equal to the counter gets the vehicle icon; for example,
                    // with five entries and a counter of 2 only index 2 shows it.
                    Log.d(logTag, "vehicle marker. markerCount: " + markerCount)
                    try {
                        // Maps the heading text to degrees clockwise from north for the icon's
                        // rotation; for example "southEast" gives 135, and any other text gives 0.
                        when (trackHistories[trackHistoryWalkThroughCounter].heading) {
                            "north" -> vehicleHeading = 0f
                            "northWest" -> vehicleHeading = 315f
                            "northEast" -> vehicleHeading = 45f
                            "east" -> vehicleHeading = 90f
                            "southEast" -> vehicleHeading = 135f
                            "south" -> vehicleHeading = 180f
                            "southWest" -> vehicleHeading = 225f
                            "west" -> vehicleHeading = 270f
                            else -> vehicleHeading = 0f
                        }
                    } catch (ex: Exception) {
                        Log.d(logTag + ".refreshMapMarkers", "exception in parsing vehicle heading. e: " + ex.message)
                    }
                    Log.d(logTag, "vehicle marker. vehicleHeading: " + vehicleHeading)
                    options = MarkerOptions()
                            .position(position)
                            .icon(vehicleIcon)
                            .visible(true)
                            .rotation(vehicleHeading)
                } else {
                    // Middle points without the vehicle still get an invisible marker, so every
                    // index in markers has an entry with a position for zoomToCurrentTrackHistory.
                    options = MarkerOptions()
                            .position(position)
                            .visible(false)
                }
                // The marker is appended before the timestamp work, so a timestamp that fails to
                // parse does not leave a gap in markers.
                marker = gMap.addMarker(options)
                markers.add(marker!!)
                // Rewrites a fourteen-digit year-month-day-hour-minute-second stamp as
                // day/month/year with a colon-separated time, and stores it back into the entry
                // that the information panel later shows.
                val strDate = trackHis.timestamp
                val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                val date = sdf.parse(strDate)
                val targetFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
                val formattedDate = targetFormat.format(date)
                trackHis.timestamp = formattedDate
            } catch (ex: Exception) {
                println("Error in processing track histories. e: " + ex.message)
            }
            markerCount++
        }
    }

    /**
     * Searches for the first marker titled vehicleMarkerTitle, removes it and adds a larger car
     * icon at the animated position; the break ends the loop after that single swap.
     */
    private fun refreshVehicleMarker() {
        for (vehicleMarker in markers) {
            if (vehicleMarker.title != vehicleMarkerTitle) {
                continue
            }
            vehicleMarker.remove()
            val vehicleIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_top_view_50px)
            gMap.addMarker(MarkerOptions()
                    .position(LatLng(currentVehiclePositionLat.toDouble(), currentVehiclePositionLon.toDouble()))
                    .icon(vehicleIcon)
                    .visible(true)
                    .title(vehicleMarkerTitle))
            break
        }
    }

    /**
     * One playback step: moves the counter by walkThroughStep, redraws the markers, fills the
     * panel and animates the camera, with the callback either chaining the next step or ending
     * playback.
     */
    private fun walkThroughTrackHistory(walkThroughStep: Int, interruptLevel: Int) {
        trackHistoryWalkThroughCounter += walkThroughStep
        try {
            // Stepping past the last entry makes this lookup throw, and the catch below ends
            // playback and resets the counter to 0.
            val trackHis = trackHistories[trackHistoryWalkThroughCounter]
            val position = LatLng(trackHis.latitude, trackHis.longitude)
            // Playback zooms to 16, one level closer than the 15 used when it starts.
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 16f)
            refreshMapMarkers()
            showTrackHistoryInformation(trackHis)
            val distInMeter = CalculateDistance(currentVehiclePositionLon.toDouble(), currentVehiclePositionLat.toDouble(), position.longitude, position.latitude).toLong() * 1000
            // Each step's camera move lasts 500 ms, so the route advances about two points per
            // second while nothing interrupts it.
            gMap.animateCamera(cameraUpdate, 500, object : GoogleMap.CancelableCallback {
                // A camera animation is cancelled by a map gesture or by another camera move.
                // While this chain still plays, either one ends playback and rewinds to the start;
                // after a pause, such as a player button's, the chosen step stays.
                override fun onCancel() {
                    if (interruptLevel >= interruptLevelCounter) {
                        stopTrackHistoryWalkThrough()
                    }
                }

                // A finished animation starts the next step with the same interruptLevel, which
                // keeps the chain going until a pause raises interruptLevelCounter above it.
                override fun onFinish() {
                    if (interruptLevel >= interruptLevelCounter) {
                        walkThroughTrackHistory(1, interruptLevel)
                    }
                }
            })
        } catch (ex: Exception) {
            // Any failure in the step, including running past the end, ends playback and puts the
            // filter bar back.
            stopTrackHistoryWalkThrough()
        }
    }

    /**
     * Haversine distance on a sphere of radius 6371 km, returned in metres; note that each point
     * takes longitude first. Two points one degree of latitude apart on the same meridian give
     * about 111195.
     */
    fun CalculateDistance(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
        val nRadius = 6371
        val nDLat = DegreeToRadian(lat2 - lat1)
        val nDLon = DegreeToRadian(lon2 - lon1)
        val nLat1 = DegreeToRadian(lat1)
        val nLat2 = DegreeToRadian(lat2)
        val nA = sin(nDLat / 2) * sin(nDLat / 2) + cos(nLat1) * cos(nLat2) * sin(nDLon / 2) * sin(nDLon / 2)
        // nC is the central angle in radians between the two points.
        val nC = 2 * atan2(sqrt(nA), sqrt(1 - nA))
        // Radius times angle gives kilometres, and multiplying by 1000 converts that to metres.
        return nRadius * nC * 1000
    }

    /**
     * Slides the vehicle position from its current stored value to targetPosition over
     * durationInMs, moving latitude and longitude with two animators.
     */
    private fun animateVehicle(targetPosition: LatLng, durationInMs: Long) {
        val animatorSet = AnimatorSet()
        val animLat = ValueAnimator.ofFloat(currentVehiclePositionLat, targetPosition.latitude.toFloat())
        val animLon = ValueAnimator.ofFloat(currentVehiclePositionLon, targetPosition.longitude.toFloat())
        animLon.duration = durationInMs
        animLat.duration = durationInMs
        Log.d(logTag + ".animateVehicle", "distanceInMeter: " + durationInMs + ". durationInMs: " + durationInMs)
        animLon.addUpdateListener { valueAnimator -> currentVehiclePositionLon = valueAnimator.animatedValue as Float }
        // Only the latitude listener redraws the marker, using whatever longitude its own listener
        // last stored.
        animLat.addUpdateListener { valueAnimator ->
            currentVehiclePositionLat = valueAnimator.animatedValue as Float
            refreshVehicleMarker()
        }
        // Two separate play calls with no ordering between them, so both animators start together
        // when the set starts.
        animatorSet.play(animLat)
        animatorSet.play(animLon)
        animatorSet.start()
    }

    /**
     * Fills the information panel from one entry and makes it visible; the extra fields are set
     * inside a try so that a failure there leaves the fields set before it intact.
     */
    private fun showTrackHistoryInformation(trackHistory: TrackHistory) {
        requireView().findViewById<LinearLayout>(R.id.llTrackHistoryInformation).setVisibility(View.VISIBLE)
        requireView().findViewById<TextView>(R.id.tvTrackHistoryTimestamp).text = trackHistory.timestamp
        requireView().findViewById<TextView>(R.id.tvTrackHistorySpeed).text = trackHistory.speed.toString() + " km/hr"
        requireView().findViewById<TextView>(R.id.tvTrackHistoryHeading).text = trackHistory.heading
        // The counter is zero-based, so the first point shows as 1.
        requireView().findViewById<TextView>(R.id.tvTrackHistoryCounter).text = (trackHistoryWalkThroughCounter + 1).toString()
        try {
            requireView().findViewById<TextView>(R.id.tvEngineHours).text = trackHistory.engineHours + " Hrs"
            requireView().findViewById<TextView>(R.id.tvFuelLevel).text = trackHistory.fuelLevel + " %"
            requireView().findViewById<TextView>(R.id.tvMileage).text = trackHistory.mileage + " Km"
            requireView().findViewById<TextView>(R.id.tvMainPowerVoltage).text = trackHistory.mainPowerVoltage + " V"
        } catch (ex: Exception) {
        }
    }

    /**
     * Hides the panel and empties its basic fields, so an earlier search's values are not shown
     * beside a new one.
     */
    private fun hideTrackHistoryInformation() {
        requireView().findViewById<LinearLayout>(R.id.llTrackHistoryInformation).setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.tvTrackHistoryTimestamp).text = ""
        requireView().findViewById<TextView>(R.id.tvTrackHistorySpeed).text = ""
        requireView().findViewById<TextView>(R.id.tvTrackHistoryHeading).text = ""
        requireView().findViewById<TextView>(R.id.tvTrackHistoryCounter).text = ""
    }

    /**
     * Shows the entry at the counter and animates the camera to its marker, used by the player
     * buttons once playback is paused.
     */
    private fun zoomToCurrentTrackHistory() {
        try {
            val trackHis = trackHistories[trackHistoryWalkThroughCounter]
            showTrackHistoryInformation(trackHis)
            // The position is read before refreshMapMarkers removes and rebuilds every marker in
            // the list.
            val marker = markers[trackHistoryWalkThroughCounter]
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.position, 16f)
            refreshMapMarkers()
            gMap.animateCamera(cameraUpdate)
        } catch (ex: Exception) {
            println("Error in zoomToCurrentTrackHistory. e: " + ex.message)
        }
    }

    /**
     * Starts playback from the current counter: jumps the camera there at zoom 15, hides the
     * filter bar and begins the chain with the current interrupt level.
     */
    private fun startTrackHistoryWalkThrough() {
        try {
            trackHistoryRunning = true
            val marker = markers[trackHistoryWalkThroughCounter]
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.position, 15f)
            // Marks the starting point with a green pin; the first walk step adds 1, so the camera
            // then moves on to the next point.
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            // moveCamera jumps without an animation, so no earlier camera callback is involved in
            // this first move.
            gMap.moveCamera(cameraUpdate)
            requireView().findViewById<ImageView>(R.id.btnPlay).setImageResource(R.drawable.pause)
            requireView().findViewById<LinearLayout>(R.id.llTrackHistoryFilter).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.llTrackHistoryInformation).setVisibility(View.VISIBLE)
            walkThroughTrackHistory(1, interruptLevelCounter)
        } catch (ex: Exception) {
            println("Error in startTrackHistoryWalkThrough. e: " + ex.message)
        }
    }

    /**
     * Leaves the counter where it is, so play resumes from the same point and the skip buttons
     * move from it.
     */
    private fun pauseTrackHistoryWalkThrough() {
        trackHistoryRunning = false
        interruptLevelCounter++
        requireView().findViewById<LinearLayout>(R.id.llTrackHistoryFilter).setVisibility(View.VISIBLE)
        requireView().findViewById<ImageView>(R.id.btnPlay).setImageResource(R.drawable.play)
    }

    /**
     * Ends playback, resets the counter to the first point and hides the panel, but unlike pause
     * it leaves interruptLevelCounter unchanged.
     */
    private fun stopTrackHistoryWalkThrough() {
        trackHistoryRunning = false
        trackHistoryWalkThroughCounter = 0
        requireView().findViewById<LinearLayout>(R.id.llTrackHistoryFilter).setVisibility(View.VISIBLE)
        hideTrackHistoryInformation()
        requireView().findViewById<ImageView>(R.id.btnPlay).setImageResource(R.drawable.play)
    }

    /**
     * Draws a freshly fetched route: a green pin at the start, a red pin at the end, hidden
     * markers in between, then fits the camera to every point and adds the line and the player
     * only when there are at least two markers.
     */
    private fun updateMapMarkers(trackHistoryList: ArrayList<TrackHistory>) {
        // clear() also removes the previous route line, so only this search's line stays on the
        // map.
        gMap.clear()
        var markerCount = 0
        val polylineOptions = PolylineOptions()
                .width(5f)
                .color(Color.RED)
                .geodesic(true)
        // Every added marker's position is included, so the camera fit covers the whole route.
        val latLngBounds = LatLngBounds.Builder()
        for (trackHis in trackHistoryList) {
            try {
                val position = LatLng(trackHis.latitude, trackHis.longitude)
                polylineOptions.add(position)
                // With a single entry index 0 is both first and last; it gets only the green pin
                // and the list then holds one marker.
                marker = if (markerCount <= 0) {
                    gMap.addMarker(MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                            .visible(true))
                } else if (markerCount >= trackHistoryList.size - 1) {
                    gMap.addMarker(MarkerOptions()
                            .position(position)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                            .visible(true))
                } else {
                    gMap.addMarker(MarkerOptions()
                            .position(position)
                            .visible(false))
                }
                markers.add(marker!!)
                latLngBounds.include(marker!!.position)
                val strDate = trackHis.timestamp
                val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                val date = sdf.parse(strDate)
                val targetFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
                val formattedDate = targetFormat.format(date)
                trackHis.timestamp = formattedDate
            } catch (ex: Exception) {
                println("Error in processing track histories. e: " + ex.message)
            }
            markerCount++
        }
        try {
            // Building bounds with no points included throws, so an empty result skips the camera
            // move through the catch below.
            val bound = latLngBounds.build()
            // Padding in pixels kept between the route's outer points and the map edges.
            val markerPadding = 400
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bound, markerPadding)
            gMap.animateCamera(cameraUpdate)
        } catch (ex: Exception) {
            println("Error in creating markers boundary. e: " + ex.message)
        }
        // One point makes no line, so a single-point result shows no route and no player.
        if (markers.size > 1) {
            polyline = gMap.addPolyline(polylineOptions)
            showTrackHistoryPlayer()
        }
        // Re-enables gestures and the chosen map type after every search.
        gMap.uiSettings.setAllGesturesEnabled(true)
        gMap.uiSettings.setZoomGesturesEnabled(true)
        gMap.mapType = mapType
    }


    /**
     * Shows the progress bar and fetches positions for the chosen vehicle; success replaces both
     * lists and redraws, while failure clears the date fields and reports the message in a dialog.
     */
    private fun getTrackHistories(startDate: Date, endDate: Date) {
        requireView().findViewById<View>(R.id.trackHistoryProgressBar).visibility = View.VISIBLE
        WebserviceHandler.getTrackHistory(selectedVehicleId, startDate, endDate)
                .onSuccess { list ->
                    try {
                        // Both lists are emptied before updateMapMarkers appends to markers, so
                        // indices start again from 0.
                        trackHistories.clear()
                        trackHistories.addAll(list)
                        markers.clear()
                        updateMapMarkers(trackHistories)
                        // This is reached only when drawing did not throw, so a failed draw leaves
                        // the progress bar showing.
                        requireView().findViewById<View>(R.id.trackHistoryProgressBar).visibility = View.GONE
                    } catch (ex: Exception) {
                        println("Error in getTrackHistory.onSuccess e: " + ex.message)
                    }
                }
                .onFailure { throwable ->
                    try {
                        // Clearing both date fields tells the user that the last range produced no
                        // result.
                        requireView().findViewById<TextView>(R.id.tvFrom).text = ""
                        requireView().findViewById<TextView>(R.id.tvTo).text = ""
                        var msg = throwable.message
                        if (msg == null || msg.isEmpty()) {
                            msg = "No track history"
                        }

                        val builder = AlertDialog.Builder(context)
                        builder.setMessage(msg)
                        builder.setNeutralButton("OK") { dialog, whichButton ->
                            dialog.dismiss()
                        }
                        requireView().findViewById<View>(R.id.trackHistoryProgressBar).visibility = View.GONE
                        builder.show()
                    } catch (ex: Exception) {
                        println("Error in getTrackHistory.onFailure e: " + ex.message)
                    }
                }
    }

    /**
     * The map arrives asynchronously in onMapReady; until then gMap is unset.
     */
    private fun loadMap() {
        mapView.getMapAsync(this)
    }

    /**
     * Sets up the map and stores it in gMap last, so an exception in any earlier line leaves gMap
     * unassigned.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            // Starts at latitude and longitude 0 at zoom 12 until a search moves the camera to a
            // route.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(0.0, 0.0), 12f))
            googleMap.setMinZoomPreference(minZoomLevel)
            googleMap.uiSettings.setAllGesturesEnabled(true)
            googleMap.uiSettings.setZoomGesturesEnabled(true)
            googleMap.mapType = mapType
            gMap = googleMap
        } catch (ex: Exception) {
        }
    }

    /**
     * MapView needs the hosting fragment's lifecycle calls forwarded to it, which this and the
     * overrides below do.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    /**
     * Converts degrees to radians; for example 180 gives PI and 90 gives PI / 2.
     */
    private fun DegreeToRadian(angle: Double): Double {
        return PI * angle / 180.0
    }
}
