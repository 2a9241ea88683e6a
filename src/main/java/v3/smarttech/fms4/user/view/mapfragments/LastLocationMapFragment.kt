/*
 * Shows the latest reported position of the user's vehicles on a map and lets the user filter them
 * by group, sub-group and vehicle. When the map becomes ready, and on each resume, a
 * self-rescheduling runnable fetches the selection tree from the web service every two minutes and
 * rebuilds a checkbox filter panel. The check listeners keep two shared collections in step:
 * vehicleLastLocations holds candidate vehicles with their data, and selectedVehicleIds decides
 * which of them get drawn. Markers are redrawn only when the filter panel is closed or applied.
 * Tapping a marker opens a details dialog that can send immobilise or mobilise requests,
 * optionally behind a keypad code.
 */
package v3.smarttech.fms4.user.view.mapfragments

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.divider.MaterialDivider

import java.text.SimpleDateFormat
import java.util.Locale

import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.helper.UserHandler
import v3.smarttech.fms4.user.helper.WebserviceHandler
import v3.smarttech.fms4.user.model.VehicleLastLocation

/**
 * Acts as its own map callback, so every loadMap call comes back through onMapReady on the same
 * instance and reuses the fields below.
 */
class LastLocationMapFragment : Fragment(), OnMapReadyCallback {
    private val logTag = "FMS.User.LastLocationMapFragment"
    /**
     * Set only in onMapReady, so any use before the map is ready throws; the zoom buttons catch
     * that case.
     */
    private lateinit var gMap: GoogleMap
    /**
     * Must receive the fragment's lifecycle calls (create, resume, pause, low memory, destroy),
     * which the overrides at the end of the class forward.
     */
    private lateinit var mapView: MapView
    /**
     * Non-null only while periodic refresh is scheduled; onPause and onDestroy cancel it and set
     * it back to null.
     */
    private var handler: Handler? = null
    /**
     * Markers drawn by the last updateMapMarkers call, kept so the next call can remove them
     * before drawing again.
     */
    private val markers: ArrayList<Marker> = arrayListOf()
    /**
     * Remembered so it can be applied again in onMapReady and updateMapMarkers after the map is
     * reloaded or markers are redrawn.
     */
    private var mapType: Int = GoogleMap.MAP_TYPE_NORMAL
    /**
     * Passed to setMinZoomPreference each time the map becomes ready.
     */
    private var minZoomLevel: Float = 0F

    /**
     * Periodic refresh: each run cancels any pending copy of itself, schedules the next run
     * 120,000 ms (two minutes) later on the main looper, and then fetches fresh data. Cancelling
     * first means calling run() again from onResume or onMapReady never leaves two timers running.
     */
    private val lastLocationRunnable: Runnable = object : Runnable {
        override fun run() {
            // Clears a pending post from the old handler so the refresh is not doubled when run()
            // is called directly.
            handler?.removeCallbacks(this)
            handler = null

            handler = Handler(Looper.getMainLooper())
            // Posting before the fetch keeps the two-minute cycle going even if
            // getVehicleSelection fails.
            handler?.postDelayed(this, 120_000)
            println("Print2")
            getVehicleSelection()
        }
    }

    /**
     * Factory with no arguments; the fragment carries no state in its arguments.
     */
    companion object {
        fun newInstance(): LastLocationMapFragment {
            return LastLocationMapFragment()
        }
    }

    /**
     * Inflates the layout, starts the map and wires the map-type and zoom buttons. The map-type
     * buttons reload the map instead of changing gMap directly, so a type change goes through
     * onMapReady.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_map_last_location, container, false)

        mapView = view.findViewById(R.id.mapView)

        // MapView needs its own onCreate with the saved state before getMapAsync is called.
        mapView.onCreate(savedInstanceState)
        loadMap()

        // Each map-type button stores the new type and reloads the map. onMapReady then applies
        // the type, but it also moves the camera back to its start position and fetches the
        // selection again.
        view.findViewById<TextView>(R.id.btnNormalMap).setOnClickListener {
            mapType = GoogleMap.MAP_TYPE_NORMAL
            loadMap()
        }

        view.findViewById<TextView>(R.id.btnTerrainMap).setOnClickListener {
            mapType = GoogleMap.MAP_TYPE_TERRAIN
            loadMap()
        }

        view.findViewById<TextView>(R.id.btnHybridMap).setOnClickListener {
            mapType = GoogleMap.MAP_TYPE_HYBRID
            loadMap()
        }

        view.findViewById<TextView>(R.id.btnSateliteMap).setOnClickListener {
            mapType = GoogleMap.MAP_TYPE_SATELLITE
            loadMap()
        }

        // Zoom steps by one level without animation; the empty catch covers taps made before gMap
        // is set.
        view.findViewById<ImageView>(R.id.btnZoomIn).setOnClickListener {
            try {
                gMap.moveCamera(CameraUpdateFactory.zoomIn())
            } catch (e: Exception) {
            }
        }

        view.findViewById<ImageView>(R.id.btnZoomOut).setOnClickListener {
            try {
                gMap.moveCamera(CameraUpdateFactory.zoomOut())
            } catch (e: Exception) {
            }
        }

        return view
    }

    /**
     * Shows a details dialog for one vehicle. Immobiliser buttons appear only when the vehicle
     * reports that it has one. Each action first asks for confirmation and then, if the user has
     * an immobiliser password, asks for it through the keypad dialog before sending the request.
     */
    private fun setPopUp(data: VehicleLastLocation) {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        dialog.setContentView(R.layout.vehicle_information_dialog)
        dialog.setCanceledOnTouchOutside(true)

        dialog.findViewById<TextView>(R.id.mapDialogPlateNo).text = data.label
        // Falls back to the raw timestamp when it does not parse as yyyyMMddHHmmss.
        var formattedTimestamp = data.timestamp
        try {
            // Reads a 14-digit compact timestamp (year, month, day, hour, minute, second) and
            // shows it as dd/MM/yyyy HH:mm:ss.
            formattedTimestamp = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(data.timestamp)!!)
        } catch (e: Exception) {
        }
        dialog.findViewById<TextView>(R.id.timestamp).text = formattedTimestamp
        // The leading space separates the value from a label in the layout.
        dialog.findViewById<TextView>(R.id.speed).text = " " + data.speed + " km/h"
        dialog.findViewById<TextView>(R.id.heading).text = data.heading
        dialog.findViewById<TextView>(R.id.gps_validity).text = data.gpsValidity
        dialog.findViewById<TextView>(R.id.location).text = data.location

        // These four fields are set together inside one catch, so an exception on any of them
        // leaves the remaining ones unset.
        try {
            dialog.findViewById<TextView>(R.id.tvEngineHours).text = "${data.engineHours} Hrs"
            dialog.findViewById<TextView>(R.id.tvFuelLevel).text = "${data.fuelLevel} %"
            dialog.findViewById<TextView>(R.id.tvMileage).text = "${data.mileage} Km"
            dialog.findViewById<TextView>(R.id.tvMainPowerVoltage).text = "${data.mainPowerVoltage} V"
        } catch (e: Exception) {
        }

        // Both buttons are shown or hidden together; their listeners are attached only in the
        // visible case.
        if (data.immobilizer) {
            dialog.findViewById<ImageButton>(R.id.btnImmobilizer).visibility = View.VISIBLE
            dialog.findViewById<ImageButton>(R.id.btnMobilizer).visibility = View.VISIBLE

            // Confirming runs the immobilise request immediately when the user's immobiliser
            // password is blank; otherwise it opens the keypad dialog.
            dialog.findViewById<ImageButton>(R.id.btnImmobilizer).setOnClickListener {
                val immobilizeAlert = AlertDialog.Builder(context)
                immobilizeAlert.setMessage("Immobilise Vehicle?")
                immobilizeAlert.setPositiveButton("Immobilise") { _, _ ->
                    if (UserHandler.user.immobilizerPassword.isBlank()) {
                        // A blank password means no code is required.
                        sendImmobiliseRequest(data.id)
                    } else {
                        // createAuthDialog wires only the digit and clear keys, so the unlock key
                        // is wired here with this action's own request.
                        val authDialog = createAuthDialog()
                        authDialog.findViewById<Button>(R.id.btnUnlock).setOnClickListener {
                            // Compares the typed digits as plain text with the stored password. On
                            // a mismatch the keypad stays open so the user can clear it and try
                            // again.
                            if (authDialog.findViewById<EditText>(R.id.tvInput).text.toString() == UserHandler.user.immobilizerPassword) {
                                authDialog.dismiss()
                                sendImmobiliseRequest(data.id)
                            } else {
                                Toast.makeText(requireContext(), "Incorrect key code.", Toast.LENGTH_SHORT).show()
                            }
                        }
                        authDialog.show()
                    }
                }
                immobilizeAlert.setNegativeButton("Cancel") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                immobilizeAlert.show()
            }

            // Mirrors the immobilise flow above, with the same password check, but sends the
            // mobilise request.
            dialog.findViewById<ImageButton>(R.id.btnMobilizer).setOnClickListener {
                val builder = AlertDialog.Builder(context)
                builder.setMessage("Mobilise Vehicle?")
                builder.setPositiveButton("Mobilise") { _, _ ->
                    if (UserHandler.user.immobilizerPassword.isBlank()) {
                        // No code is required when the password is blank, so the request is sent
                        // right after confirmation.
                        sendMobiliseRequest(data.id)
                    } else {
                        val authDialog = createAuthDialog()
                        authDialog.findViewById<Button>(R.id.btnUnlock).setOnClickListener {
                            if (authDialog.findViewById<EditText>(R.id.tvInput).text.toString() == UserHandler.user.immobilizerPassword) {
                                authDialog.dismiss()
                                sendMobiliseRequest(data.id)
                            } else {
                                Toast.makeText(requireContext(), "Incorrect key code.", Toast.LENGTH_SHORT).show()
                            }
                        }
                        authDialog.show()
                    }
                }
                builder.setNegativeButton("Cancel") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                builder.show()
            }
        } else {
            // Hides both buttons so a vehicle without an immobiliser offers no action.
            dialog.findViewById<ImageButton>(R.id.btnImmobilizer).visibility = View.GONE
            dialog.findViewById<ImageButton>(R.id.btnMobilizer).visibility = View.GONE
        }

        // Touching outside the dialog closes it, since setCanceledOnTouchOutside was set above.
        dialog.show()
    }

    /**
     * Shows the shared progress bar, sends the immobilise command for this vehicle on behalf of
     * the current user and hides the bar on either outcome. A false response and a failure show
     * the same retry message.
     */
    private fun sendImmobiliseRequest(vehicleId: Int) {
        requireView().findViewById<View>(R.id.lastLocationProgressBar).visibility = View.VISIBLE

        // onSuccess and onFailure each run only for their own outcome, so exactly one of the two
        // branches below hides the progress bar.
        WebserviceHandler.immobilise(vehicleId, UserHandler.user.userId)
            .onSuccess { response ->
                requireView().findViewById<View>(R.id.lastLocationProgressBar).visibility = View.GONE
                // The service answers with a boolean; only true counts as done.
                if (response) {
                    Toast.makeText(context, "Immobilise successfully", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Failed to Immobilise. Please try again.", Toast.LENGTH_SHORT).show()
                }
            }
            .onFailure { error ->
                requireView().findViewById<View>(R.id.lastLocationProgressBar).visibility = View.GONE
                // The error detail is not shown; the user sees the generic retry message.
                Toast.makeText(context, "Failed to Immobilise. Please try again.", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Same pattern as sendImmobiliseRequest, but it calls the mobilise endpoint and uses its own
     * messages.
     */
    private fun sendMobiliseRequest(vehicleId: Int) {
        requireView().findViewById<View>(R.id.lastLocationProgressBar).visibility = View.VISIBLE

        // Progress bar, toast and error handling behave exactly as in the immobilise request.
        WebserviceHandler.mobilise(vehicleId, UserHandler.user.userId)
            .onSuccess { response ->
                requireView().findViewById<View>(R.id.lastLocationProgressBar).visibility = View.GONE
                if (response) {
                    Toast.makeText(context, "Mobilise successfully", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Failed to Mobilise. Please try again.", Toast.LENGTH_SHORT).show()
                }
            }
            .onFailure { error ->
                requireView().findViewById<View>(R.id.lastLocationProgressBar).visibility = View.GONE
                Toast.makeText(context, "Failed to Mobilise. Please try again.", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Builds the numeric keypad dialog but does not show it. Digit keys append to tvInput and
     * Clear empties it. The caller must wire btnUnlock and call show.
     */
    private fun createAuthDialog(): Dialog {
        val authDialog = Dialog(requireContext())
        authDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        authDialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        authDialog.setContentView(R.layout.immobiliser_auth_keypad)
        authDialog.setCanceledOnTouchOutside(true)

        // Clear empties the whole entry; there is no key that deletes a single digit.
        authDialog.findViewById<Button>(R.id.btnClear).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText("")
        }
        // Each digit key reads the current text and sets it back with its digit appended, so
        // pressing 4 then 2 gives "42".
        authDialog.findViewById<Button>(R.id.btnKeypad0).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "0")
        }
        authDialog.findViewById<Button>(R.id.btnKeypad1).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "1")
        }
        authDialog.findViewById<Button>(R.id.btnKeypad2).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "2")
        }
        authDialog.findViewById<Button>(R.id.btnKeypad3).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "3")
        }
        authDialog.findViewById<Button>(R.id.btnKeypad4).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "4")
        }
        authDialog.findViewById<Button>(R.id.btnKeypad5).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "5")
        }
        authDialog.findViewById<Button>(R.id.btnKeypad6).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "6")
        }
        authDialog.findViewById<Button>(R.id.btnKeypad7).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "7")
        }
        authDialog.findViewById<Button>(R.id.btnKeypad8).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "8")
        }
        authDialog.findViewById<Button>(R.id.btnKeypad9).setOnClickListener {
            authDialog.findViewById<EditText>(R.id.tvInput).setText(authDialog.findViewById<EditText>(R.id.tvInput).text.toString() + "9")
        }

        // Returned unshown so the caller can attach its unlock action first.
        return authDialog
    }

    /**
     * Asks for the map asynchronously; onMapReady is the continuation and runs again on every
     * call.
     */
    private fun loadMap() {
        mapView.getMapAsync(this)
    }

    /**
     * Resets the camera to latitude 0, longitude 0 at zoom 12, applies the zoom floor, gestures
     * and the stored map type, and stores the map in gMap. It then fetches the vehicles and
     * restarts the refresh timer. Any exception is swallowed, so a failure here leaves the map as
     * it was.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            // Fixed start position; the camera moves to the vehicles only when updateMapMarkers
            // animates it to their bounds.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(0.0, 0.0), 12f))
            googleMap.setMinZoomPreference(minZoomLevel)
            googleMap.uiSettings.setAllGesturesEnabled(true)
            googleMap.uiSettings.isZoomGesturesEnabled = true
            googleMap.mapType = mapType

            // Stored before the fetch so that later marker updates and the zoom buttons can use
            // it.
            gMap = googleMap

            println("Print1")
            // On this path the vehicles are fetched here and again by the runnable on the next
            // line, since run() also calls getVehicleSelection.
            getVehicleSelection()

            // run() cancels any pending refresh before scheduling a new one, so reloading the map
            // does not stack timers.
            lastLocationRunnable.run()
        } catch (e: Exception) {
        }
    }

    // Holds last location info for vehicles filtered by group, sub-group, vehicle and display on map
    private val vehicleLastLocations: ArrayList<VehicleLastLocation> = ArrayList()

    // Holds currently selected vehicles in filter dropdown
    private val selectedVehicleIds: HashSet<Int> = hashSetOf()

    /**
     * Fetches the group, sub-group and vehicle tree for the current user and rebuilds the filter
     * panel. The panel gets one expandable row per sub-group, with a group checkbox and a hidden
     * list of vehicle checkboxes. Checking boxes fills vehicleLastLocations and selectedVehicleIds
     * through their listeners. It does not draw markers; that waits until the panel is closed or
     * applied.
     */
    private fun getVehicleSelection() {
        try {
            // Hidden again at the end of onSuccess or in onFailure. If onSuccess throws before its
            // last line, the bar stays visible.
            requireView().findViewById<View>(R.id.lastLocationProgressBar).visibility = View.VISIBLE
            // Called both by the runnable and from onMapReady, so each call clears and rebuilds
            // the whole panel.
            WebserviceHandler.getVehicleLastLocationSelection(UserHandler.user.userId)
                .onSuccess {
                    try {
                        println("vehicleLastLocations*** $vehicleLastLocations")
                        // Cleared here and filled again by the group checkbox listeners below,
                        // with the vehicle objects from this response. selectedVehicleIds is not
                        // cleared, so the selection survives a refresh.
                        vehicleLastLocations.clear()
                        // A rebuild keeps the vehicles the user left checked; the first build checks all
                        val keptVehicleIds = if (requireView().findViewById<LinearLayout>(R.id.lvVehicleSelections).childCount == 0) null else HashSet(selectedVehicleIds)

                        // Removed after the kept ids were read above, since that read uses the
                        // child count to tell a first build from a rebuild.
                        requireView().findViewById<LinearLayout>(R.id.lvVehicleSelections).removeAllViews()
                        // One row is built per sub-group. Each row shows both the group name and
                        // the sub-group name, so a group with three sub-groups produces three
                        // rows.
                        for (groupAsset in it) {
                            // The catch at the end of this loop body skips only the failing
                            // sub-group's row.
                            for (subGroupAsset in groupAsset.subGroupAssetsList) {
                                try {
                                    val groupAssetLayout = LinearLayout(requireContext())
                                    groupAssetLayout.orientation = LinearLayout.HORIZONTAL
                                    groupAssetLayout.gravity = Gravity.CENTER_VERTICAL
                                    val groupLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                    groupLayoutParams.setMargins(20, 20, 20, 20)
                                    groupAssetLayout.layoutParams = groupLayoutParams

                                    // Holds this sub-group's vehicle checkboxes. It starts
                                    // collapsed and is added below the row and its divider.
                                    val vehicleAssetLayout = LinearLayout(requireContext())
                                    vehicleAssetLayout.orientation = LinearLayout.VERTICAL
                                    // Collapsed by default; the text area and the arrow both
                                    // toggle it.
                                    vehicleAssetLayout.visibility = View.GONE
                                    vehicleAssetLayout.setPadding(40, 0, 0, 0)

                                    //Checkbox
                                    val groupAssetCheckbox = CheckBox(requireContext())
                                    // Tri-state is not used; the group box is only checked or
                                    // unchecked, and the vehicle listeners drive it.
                                    groupAssetCheckbox.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                    groupAssetLayout.addView(groupAssetCheckbox)

                                    //Text container
                                    val groupAssetTextLayout = LinearLayout(requireContext())
                                    groupAssetTextLayout.orientation = LinearLayout.VERTICAL
                                    // Zero width with weight 1 lets the text take the space
                                    // between the checkbox and the arrow.
                                    val textLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
                                    textLayoutParams.weight = 1f
                                    groupAssetTextLayout.layoutParams = textLayoutParams

                                    //Group Asset - group name
                                    val groupAssetName = TextView(requireContext())
                                    groupAssetName.text = groupAsset.groupName
                                    groupAssetName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
                                    groupAssetTextLayout.addView(groupAssetName)

                                    //Group Asset - subgroup name
                                    val assetName = TextView(requireContext())
                                    // Shows the sub-group name with its vehicle count, for example
                                    // "Trucks (3)" for three vehicles.
                                    assetName.text = subGroupAsset.subgroupName + " (" + subGroupAsset.vehicleList.size + ")"
                                    assetName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8F)
                                    groupAssetTextLayout.addView(assetName)

                                    //Image View
                                    val groupAssetImageView = ImageView(requireContext())
                                    groupAssetImageView.setImageResource(R.drawable.down_arrow)
                                    // The arrow is sized by the checkbox dimension so it matches
                                    // the checkbox beside it.
                                    groupAssetImageView.layoutParams = LinearLayout.LayoutParams(
                                        resources.getDimensionPixelSize(R.dimen.checkbox),
                                        resources.getDimensionPixelSize(R.dimen.checkbox)
                                    )

                                    // Expands or collapses the vehicle list and flips the arrow
                                    // between down (collapsed) and up (expanded).
                                    groupAssetTextLayout.setOnClickListener {
                                        if (vehicleAssetLayout.visibility == View.VISIBLE) {
                                            vehicleAssetLayout.visibility = View.GONE
                                            groupAssetImageView.setImageResource(R.drawable.down_arrow)
                                        } else {
                                            vehicleAssetLayout.visibility = View.VISIBLE
                                            groupAssetImageView.setImageResource(R.drawable.up_arrow)
                                        }
                                    }

                                    // Same toggle as the text area, so tapping either one does the
                                    // same thing.
                                    groupAssetImageView.setOnClickListener {
                                        if (vehicleAssetLayout.visibility == View.VISIBLE) {
                                            vehicleAssetLayout.visibility = View.GONE
                                            groupAssetImageView.setImageResource(R.drawable.down_arrow)
                                        } else {
                                            vehicleAssetLayout.visibility = View.VISIBLE
                                            groupAssetImageView.setImageResource(R.drawable.up_arrow)
                                        }
                                    }

                                    groupAssetLayout.addView(groupAssetTextLayout)
                                    groupAssetLayout.addView(groupAssetImageView)


                                    //group asset onCheck filter
                                    groupAssetCheckbox.setOnCheckedChangeListener { buttonView, isChecked ->
                                        vehicleAssetLayout.removeAllViews()
                                        // The group listener rebuilds every vehicle checkbox in
                                        // list order, so child index i matches vehicleList[i]; the
                                        // code that unchecks kept vehicles below relies on this.
                                        // Checking the group adds every vehicle to both
                                        // collections, with no duplicate ids. Unchecking removes
                                        // them from both.
                                        for (vehicle in subGroupAsset.vehicleList) {
                                            // Add to map handling
                                            if (isChecked) {
                                                // none keeps at most one entry per vehicle id, even
                                                // when the same vehicle is checked from several
                                                // places.
                                                if (vehicleLastLocations.none { vehicle.id == it.id }) vehicleLastLocations.add(vehicle)
                                                selectedVehicleIds.add(vehicle.id)
                                            } else {
                                                // Unchecking the group removes the vehicles' data as
                                                // well as their ids, so those vehicles no longer get
                                                // markers or a popup.
                                                vehicleLastLocations.removeAll { vehicle.id == it.id }
                                                selectedVehicleIds.removeAll { vehicle.id == it }
                                            }
                                            println("====> groupAssetCheckbox vehicle: ${vehicle.id} | ${vehicle.label} | $isChecked | ${vehicleLastLocations.size} | ${selectedVehicleIds.size}")

                                            // A new checkbox starts unchecked and its listener is
                                            // attached before isChecked is set. Setting it to true
                                            // therefore fires the listener, and setting it to
                                            // false on a fresh box fires nothing.
                                            val vehicleAssetCheckbox = CheckBox(requireContext())
                                            vehicleAssetCheckbox.text = vehicle.label
                                            vehicleAssetLayout.addView(vehicleAssetCheckbox)
                                            // On check filter
                                            vehicleAssetCheckbox.setOnCheckedChangeListener { buttonView, isVehicleChecked ->
                                                println("====> ${vehicle.id} ${vehicle.label}: $isVehicleChecked")
                                                // Unchecking a vehicle removes only its id. Its data
                                                // stays in vehicleLastLocations, and
                                                // updateMapMarkers skips it because the id is
                                                // missing.
                                                if (!isVehicleChecked && selectedVehicleIds.contains(vehicle.id)) {
                                                    println("====> ${vehicle.id} ${vehicle.label} is removed")
                                                    selectedVehicleIds.remove(vehicle.id)
                                                } else if (!selectedVehicleIds.contains(vehicle.id)) {
                                                    println("====> ${vehicle.id} ${vehicle.label} is added")
                                                    selectedVehicleIds.add(vehicle.id)
                                                    if (vehicleLastLocations.none { vehicle.id == it.id }) vehicleLastLocations.add(vehicle)
                                                }

                                                // Recomputes the group box from this sub-group's
                                                // vehicles. For ids 1, 2 and 3 with only 2
                                                // unchecked, hasVehicleSelected is true and
                                                // allVehicleSelected is false, so the group box is
                                                // left as it is.
                                                var hasVehicleSelected = false
                                                var allVehicleSelected = true
                                                for (subGroupVehicle in subGroupAsset.vehicleList) {
                                                    if (selectedVehicleIds.contains(subGroupVehicle.id)) {
                                                        hasVehicleSelected = true
                                                    } else {
                                                        allVehicleSelected = false
                                                    }
                                                }
                                                println("hasVehicleSelected: $hasVehicleSelected")
                                                println("allVehicleSelected: $allVehicleSelected")

                                                // Setting the group box to true when it was false
                                                // fires the group listener, which rebuilds the
                                                // vehicle boxes all checked. A CheckBox fires its
                                                // listener only when the state actually changes.
                                                if (allVehicleSelected && selectedVehicleIds.isNotEmpty()) {
                                                    groupAssetCheckbox.isChecked = true
                                                }

                                                // When the last vehicle is unchecked, the group box
                                                // turns false, and its listener removes all of the
                                                // sub-group's vehicles and rebuilds the boxes
                                                // unchecked.
                                                if (!hasVehicleSelected) {
                                                    groupAssetCheckbox.isChecked = false
                                                }
                                            }

                                            // isChecked from group asset check
                                            vehicleAssetCheckbox.isChecked = isChecked
                                        }
                                    }

                                    // Checking the group box fires its listener, which adds every
                                    // vehicle and builds the checked vehicle boxes. On a first
                                    // build, keptVehicleIds is null and everything stays selected.
                                    groupAssetCheckbox.isChecked = true
                                    // On a rebuild, unchecks each vehicle whose id was not
                                    // selected before the refresh. For example, if the user kept
                                    // {1, 3} of ids 1, 2 and 3, only the box for 2 is unchecked.
                                    // If no vehicle was kept, the group box ends unchecked as
                                    // well.
                                    subGroupAsset.vehicleList.forEachIndexed { index, vehicle ->
                                        if (keptVehicleIds != null && vehicle.id !in keptVehicleIds) (vehicleAssetLayout.getChildAt(index) as CheckBox).isChecked = false
                                    }
                                    // The order of children is row, divider, then vehicle list, so
                                    // the expanded list appears under its own row.
                                    requireView().findViewById<LinearLayout>(R.id.lvVehicleSelections).addView(groupAssetLayout)
                                    // A 1 px gray line separates sub-group rows.
                                    val divider = MaterialDivider(requireContext())
                                    divider.setDividerColor(Color.GRAY)
                                    divider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                                    divider.setPadding(20, 0, 20, 0)
                                    requireView().findViewById<LinearLayout>(R.id.lvVehicleSelections).addView(divider)
                                    // Added last so the collapsed vehicle list sits below the
                                    // divider.
                                    requireView().findViewById<LinearLayout>(R.id.lvVehicleSelections).addView(vehicleAssetLayout)
                                } catch (e: Exception) {
                                    println("error showing vehicle filter. e: ${e.message}")
                                }
                            }
                        }

                        // Filter Layout Handling
                        val filterLayout = requireView().findViewById<LinearLayout>(R.id.llVehicleFilter)
                        // Tapping the filter header toggles the panel and its apply button.
                        // Closing the panel, whether by the header or the apply button, redraws
                        // the markers from the current selection.
                        filterLayout.setOnClickListener {
                            // The panel's visibility decides whether this tap opens or closes it.
                            if (requireView().findViewById<LinearLayout>(R.id.lvVehicleSelections).visibility == View.VISIBLE) {
                                // Update markers on close
                                requireView().findViewById<LinearLayout>(R.id.lvVehicleSelections).visibility = View.GONE
                                requireView().findViewById<TextView>(R.id.btnSearch).visibility = View.GONE
                                // Markers change only here and in the apply button below, not
                                // while boxes are being checked.
                                updateMapMarkers()
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.lvVehicleSelections).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.btnSearch).visibility = View.VISIBLE
                                // Attached each time the panel opens; setOnClickListener replaces
                                // the previous listener, so only one stays.
                                requireView().findViewById<TextView>(R.id.btnSearch).setOnClickListener {
                                    // Update markers on apply
                                    requireView().findViewById<LinearLayout>(R.id.lvVehicleSelections).visibility = View.GONE
                                    requireView().findViewById<TextView>(R.id.btnSearch).visibility = View.GONE
                                    updateMapMarkers()
                                }
                            }
                        }

                        // Reached only if every step above succeeded; an exception jumps to the
                        // catch with the bar still shown.
                        requireView().findViewById<View>(R.id.lastLocationProgressBar).visibility = View.GONE
                    } catch (e: Exception) {
                        println("Error in getVehicleLastLocationSelection.onSuccess e: ${e.message}")
                    }
                }
                .onFailure {
                    // Guarded because requireView and requireContext throw if the fragment has no
                    // view or context when the result arrives.
                    try {
                        requireView().findViewById<View>(R.id.lastLocationProgressBar).visibility = View.GONE
                        // Shows the service's message, or "No vehicle record" when the failure
                        // carries no message.
                        val errorMsg = if (it.message.isNullOrEmpty()) "No vehicle record" else it.message
                        Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        println("Error in getVehicleLastLocationSelection.onFailure e: ${e.message}")
                    }
                }
        } catch (e: Exception) {
            println("Error in getVehicleSelection. e: ${e.message}")
        }
    }

    /**
     * Removes the previous markers and draws one for each vehicle in vehicleLastLocations whose id
     * is selected. Each marker is rotated by heading and shows the time and speed. The method then
     * wires marker taps to the details popup and animates the camera to fit all drawn markers. It
     * needs gMap to be set.
     */
    private fun updateMapMarkers() {
        //Delete all previous markers
        for (marker in markers)
            // Removing from the map alone would leave stale references; the list is cleared next.
            marker.remove()
        markers.clear()

        println("updateMapMarkers called")
        // Collects the position of each drawn marker for the camera fit at the end.
        val builder = LatLngBounds.Builder()
        var marker: Marker
        // One bitmap descriptor is shared by all markers.
        val markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_top_view_30px)

        // Update Markers
        for (vehicleLastLocation in vehicleLastLocations) {
            // The catch is per vehicle, so one bad entry skips only that marker.
            try {
                // Skip if not selected
                if (!selectedVehicleIds.contains(vehicleLastLocation.id)) {
                    continue
                }

                // Uses the stored coordinates as they are; no range check is made.
                val geoPoint = LatLng(vehicleLastLocation.latitude, vehicleLastLocation.longitude)
                var vehicleTimestamp = vehicleLastLocation.timestamp
                var heading = 0
                try {
                    // Maps compass names to clockwise degrees for the marker rotation, so
                    // "southEast" gives 135. Any other value, including a different letter case,
                    // gives 0.
                    heading = when (vehicleLastLocation.heading) {
                        "north" -> 0
                        "northEast" -> 45
                        "east" -> 90
                        "southEast" -> 135
                        "south" -> 180
                        "southWest" -> 225
                        "west" -> 270
                        "northWest" -> 315
                        else -> 0
                    }
                } catch (e: Exception) {
                    Log.d("$logTag.refreshMapMarkers", "exception in parsing vehicle heading. e: ${e.message}")
                }

                try {
                    //Reformatting date
                    val inputFormat = SimpleDateFormat("yyyyMMddHHmmsss", Locale.US)
                    // If parsing fails, the catch leaves the raw timestamp in the snippet.
                    val outputFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
                    // inputFormat here is "yyyyMMddHHmmsss", which differs from the pattern used
                    // by setPopUp.
                    vehicleTimestamp = outputFormat.format(inputFormat.parse(vehicleLastLocation.timestamp))
                } catch (e: Exception) {
                }

                // The snippet has two lines: the time, then the speed, for example "...\n60
                // km/hr".
                val markerSnippet = vehicleTimestamp + "\n" + vehicleLastLocation.speed + " km/hr"
                // addMarker returns a nullable Marker, and the !! turns a null into an exception
                // that the catch below handles.
                marker = gMap.addMarker(
                    MarkerOptions()
                        .position(geoPoint)
                        .title(vehicleLastLocation.label)
                        .icon(markerIcon)
                        .snippet(markerSnippet)
                        .rotation(heading.toFloat())
                )!!
                // Tracked so the next call can remove this marker.
                markers.add(marker)
                // Only one info window can be open at a time, so after the loop only the last
                // drawn marker's window stays open.
                marker.showInfoWindow()

                // The same adapter is set again for every marker; whichever is set last applies to
                // all markers.
                gMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                    // Returning null keeps the default window frame and uses getInfoContents for
                    // the inside.
                    override fun getInfoWindow(marker: Marker): View? {
                        return null
                    }

                    // Builds a centered bold black title over a gray snippet, so both lines of the
                    // snippet are shown.
                    override fun getInfoContents(marker: Marker): View {
                        val info = LinearLayout(context)
                        info.orientation = LinearLayout.VERTICAL

                        val title = TextView(context)
                        title.setTextColor(Color.BLACK)
                        title.gravity = Gravity.CENTER
                        title.setTypeface(null, Typeface.BOLD)
                        title.text = marker.title

                        val snippet = TextView(context)
                        snippet.setTextColor(Color.GRAY)
                        snippet.text = marker.snippet

                        info.addView(title)
                        info.addView(snippet)
                        return info
                    }
                })

                // Only markers that were actually drawn widen the bounds.
                builder.include(marker.position)
            } catch (e: Exception) {
                println("Error in updating markers. e: ${e.message}")
            }
        }

        // Set onMarkerClick
        gMap.setOnMarkerClickListener { marker ->
            for (vehicleLastLocation in vehicleLastLocations) {
                // Finds the vehicle by label, not by id, and opens the popup for the first vehicle
                // whose label matches.
                if (vehicleLastLocation.label == marker.title) {
                    setPopUp(vehicleLastLocation)
                    break
                }
            }
            // Opened by hand because returning true stops the map's default tap handling.
            marker.showInfoWindow()
            // true consumes the tap, so the map does not run its own default marker behavior.
            true
        }

        // Zoom markers boundary
        try {
            // Checks only that some id is selected. If none of the selected ids has a drawn
            // marker, build() throws and the catch below skips the camera move.
            if (selectedVehicleIds.isNotEmpty()) {
                val bounds = builder.build()
                // Pixel margin kept between the marker bounds and the edge of the map.
                val padding = 400
                // A single drawn marker gives bounds of one point, so the camera centers on it.
                val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
                gMap.animateCamera(cu)
            }
        } catch (e: Exception) {
            println("Error in creating markers boundary. e: ${e.message}")
        }

        // Gestures and the stored map type are applied again after every redraw.
        gMap.uiSettings.setAllGesturesEnabled(true)
        gMap.uiSettings.isZoomGesturesEnabled = true
        gMap.mapType = mapType
    }

    /**
     * Resumes the MapView and restarts periodic refresh. run() fetches at once and schedules the
     * next fetch two minutes later.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // This runs even before the map is ready; getVehicleSelection does not use gMap, so that
        // works.
        lastLocationRunnable.run()
    }

    /**
     * Pauses the MapView and stops periodic refresh until the next resume.
     */
    override fun onPause() {
        mapView.onPause()
        // The handler is set to null as well, so a later run() starts with a fresh one.
        handler?.removeCallbacks(lastLocationRunnable)
        handler = null
        super.onPause()
    }

    /**
     * Forwards low-memory events to the MapView so it can free its map resources.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * Destroys the MapView and cancels any pending refresh so the runnable does not run against a
     * destroyed fragment.
     */
    override fun onDestroy() {
        mapView.onDestroy()
        // The same cancel as in onPause, in case the fragment is destroyed without a pause running
        // first.
        handler?.removeCallbacks(lastLocationRunnable)
        handler = null
        super.onDestroy()
    }
}
