/*
 * Shows a user's trips for one vehicle over a picked date range. When the view is created it loads
 * the user's vehicles into a spinner. Choosing a vehicle stores its id here and on the shared
 * UserHandler.user, then opens a range date picker. A range longer than seven days is cut to seven
 * days only after the user confirms, then sent to WebserviceHandler.getTrips, whose result fills a
 * RecyclerView or raises an error dialog. The picker will not open until a vehicle id other than
 * -1 is set, so the vehicle load has to finish first.
 */
package v3.smarttech.fms4.user.view

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aminography.primecalendar.PrimeCalendar
import com.aminography.primecalendar.civil.CivilCalendar
import com.aminography.primedatepicker.picker.PrimeDatePicker
import com.aminography.primedatepicker.picker.callback.RangeDaysPickCallback
import com.aminography.primedatepicker.picker.theme.LightThemeFactory
import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.helper.UserHandler
import v3.smarttech.fms4.user.helper.WebserviceHandler
import v3.smarttech.fms4.user.listadapter.TripListAdapter
import v3.smarttech.fms4.user.model.Trip
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TripActivity : Fragment() {
    companion object {
        fun newInstance(): TripActivity {
            return TripActivity()
        }
    }

    /**
     * -1 means no vehicle chosen yet. showDatePicker checks for it and shows a toast instead of
     * opening the picker.
     */
    var selectedVehicleId: Int = -1
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_trip_list, container, false)

        // _Callback function for 'From' date selected
        layout.findViewById<LinearLayout>(R.id.fromDate).setOnClickListener { showDatePicker() }
        // Both date labels and the search button open the same range picker, so one pick always
        // sets the from and to dates together.
        layout.findViewById<LinearLayout>(R.id.toDate).setOnClickListener { showDatePicker() }

        // Starts the vehicle load while the view is being built. This uses the inflated layout
        // directly, because requireView is not yet available until onCreateView returns.
        getVehicleSelection(layout)

        // The search button also opens the date range picker
        layout.findViewById<TextView>(R.id.btnSearch).setOnClickListener {
            showDatePicker()
        }

        return layout
    }

    /**
     * Only forwards the range to getTrips, giving the picker callback and the seven-day dialog a
     * single entry point.
     */
    private fun processSearchForPickedDates(
        from: Date,
        to: Date
    ) {
        getTrips(from, to)
    }

    fun showDatePicker() {

        // Guards against searching before a vehicle is chosen, because getTrips sends
        // selectedVehicleId to the web service as is.
        if (selectedVehicleId == -1) {
            Toast.makeText(this.context, "Invalid vehicle selection", Toast.LENGTH_LONG).show()

        } else {
            val rangeDaysPickCallback =
                RangeDaysPickCallback { startDay: PrimeCalendar, endDay: PrimeCalendar ->
                    val startDate = startDay.time
                    // Declared var because the seven-day dialog may replace it with the start date
                    // plus seven days.
                    var endDate = endDay.time
                    val format = SimpleDateFormat("dd MMM yyyy", Locale.US)

                    // The labels show the picked range right away, even before the search runs.
                    // getTrips sets them again on success and clears them on failure.
                    requireView().findViewById<TextView>(R.id.tvFrom)
                        .setText(format.format(startDay.time))
                    requireView().findViewById<TextView>(R.id.tvTo)
                        .setText(format.format(endDay.time))

                    val calStartDate: Calendar = Calendar.getInstance()
                    calStartDate.setTime(startDate)

                    val calEndDate: Calendar = Calendar.getInstance()
                    calEndDate.setTime(endDate)
                    // Integer division truncates the millisecond gap to whole days. For example, a
                    // start and end nine days apart gives a diff of 9 and triggers the dialog,
                    // while a gap of exactly 7 searches directly.
                    val diff: Long =
                        (calEndDate.getTimeInMillis() - calStartDate.getTimeInMillis()) / 1000 / 60 / 60 / 24

                    Log.d("FMS.Driver.TripActivity.showDatePicker", "rangeDaysPickCallback number of days: $diff")
                    if (diff > 7) {

                        val builder = AlertDialog.Builder(context)
                        // Confirming searches the start date plus seven days, and cancelling
                        // reopens the picker so another range can be chosen.
                        builder.setMessage("Range of date selected are more than 7 days")
                            .setPositiveButton("Search 7 days of trip") { _, _ ->
                                val cal = Calendar.getInstance()
                                // The new end is computed from the start date, not from the picked
                                // end, so the searched span is always exactly seven days.
                                cal.time = startDate;
                                cal.add(Calendar.DATE, 7);
                                endDate = cal.time
                                processSearchForPickedDates(startDate, endDate)
                            }
                            .setNegativeButton("Cancel Search") { _, _ -> showDatePicker() }
                        builder.show()
                    } else {
                        processSearchForPickedDates(startDate, endDate)
                    }
                }
            val themeFactory = LightThemeFactory() //choose one of the available themes or build your own
            
            // Passed as maxPossibleDate, so no day after the moment of opening can be picked.
            val primeCalendar = CivilCalendar()
            val sevenPreviousDays = CivilCalendar().apply {
                add(Calendar.DAY_OF_MONTH, -7)
            }

            // A new bottom sheet is built on each call, and its callback captures the currently
            // selected vehicle through getTrips.
            val fragment =
                PrimeDatePicker.bottomSheetWith(primeCalendar)
                    .pickRangeDays(rangeDaysPickCallback)
                    .maxPossibleDate(primeCalendar)
                    .firstDayOfWeek(Calendar.MONDAY)
                    .applyTheme(themeFactory)
                    .build()
            fragment.show(parentFragmentManager, "SOME_TAG")
        }
    }

    private fun getTrips(
        from: Date,
        to: Date
    ) {
        // Shows the progress bar and hides the no-record label until the request reports back.
        requireView().findViewById<View>(R.id.pbTrip).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.pbNoRecord).visibility = View.GONE
        // The id sent comes from UserHandler.user, and the vehicle id is the one chosen in the
        // spinner.
        WebserviceHandler.getTrips(
            UserHandler.user.userId,
            selectedVehicleId,
            from,
            to
        ).onSuccess { trips ->
            try {
                // requireView throws when the fragment no longer has a view. The surrounding try
                // blocks stop that from escaping the callback.
                requireView().findViewById<TextView>(R.id.tvFrom)
                    .setText(SimpleDateFormat("dd MMM yyyy", Locale.US).format(from))
                requireView().findViewById<TextView>(R.id.tvTo)
                    .setText(SimpleDateFormat("dd MMM yyyy", Locale.US).format(to))
                loadTripsViewAdapter(trips)
                // The progress bar is hidden only after the list is loaded, so it stays visible if
                // anything earlier in this block throws.
                requireView().findViewById<View>(R.id.pbTrip).visibility = View.GONE
            } catch (e: Exception) {
            }
        }.onFailure {
            try {
                // On failure the labels are cleared and an empty list is loaded, which also shows
                // the no-record label.
                requireView().findViewById<TextView>(R.id.tvFrom).setText("")
                requireView().findViewById<TextView>(R.id.tvTo).setText("")
                loadTripsViewAdapter(listOf<Trip>())
                // Falls back to a fixed text when the failure carries a null or empty message.
                val errMsg = if (it.message.isNullOrEmpty()) "No trip records" else it.message
                val builder = AlertDialog.Builder(context)
                builder.setMessage(errMsg)
                    .setNeutralButton("OK") { dialog, id ->
                        dialog.dismiss()
                    }
                requireView().findViewById<View>(R.id.pbTrip).visibility = View.GONE
                builder.show()
            }
            catch (e: Exception) {
            }
        }

    }

    private fun getVehicleSelection(layout: View) {
        layout.findViewById<View>(R.id.pbTrip).visibility = View.VISIBLE
        WebserviceHandler.getVehicleSelection(UserHandler.user.userId)
            .onSuccess { vehicles ->
                try {
                    // labels keeps the order of vehicles, so a spinner position indexes the
                    // matching vehicle directly.
                    var labels = vehicles.map { it.label }
                    val spinner = layout.findViewById<Spinner>(R.id.vehicleSelectionSpinner)
                    val adapter = ArrayAdapter(requireContext(),
                            R.layout.support_simple_spinner_dropdown_item, labels)

                    spinner.adapter = adapter

                    // A Spinner also reports its first selection once the adapter is set, so the
                    // picker can open as soon as the vehicles load.
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            // The choice is written both here and to the shared UserHandler.user,
                            // so other screens see the same vehicle and plate label.
                            selectedVehicleId = vehicles[position].id
                            UserHandler.user.vehicleId = vehicles[position].id
                            UserHandler.user.vehiclePlateNo = vehicles[position].label
                            showDatePicker()
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    }
                    layout.findViewById<View>(R.id.pbTrip).visibility = View.GONE
                } catch (e: Exception) {
                    println("Error in getVehicleSelection.onSuccess e: ${e.message}")
                }
            }.onFailure {
                try {
                    // On failure the spinner gets no adapter, so selectedVehicleId stays -1 and
                    // the date picker stays blocked.
                    layout.findViewById<View>(R.id.pbTrip).visibility = View.GONE
                    val errMsg = if (it.message.isNullOrEmpty()) "No vehicle record" else it.message
                    Toast.makeText(requireContext(), errMsg, Toast.LENGTH_LONG).show();
                }
                catch (e: Exception) {
                    println("Error in getVehicleSelection.onFailure e: ${e.message}")
                }
            }
    }


    private fun loadTripsViewAdapter(trips: List<Trip>) {
        // A new layout manager and adapter are built on every load, replacing the previous trip
        // list completely.
        val viewManager = LinearLayoutManager(context)
        val viewAdapter = TripListAdapter(trips)
            .apply {
                onItemClick = {
                }
            }
        // The no-record label is tied only to whether the list is empty, on both the success and
        // failure paths.
        this.requireView().findViewById<View>(R.id.pbNoRecord).visibility =
            if (trips.isEmpty()) View.VISIBLE else View.GONE
        this.requireView().findViewById<RecyclerView>(R.id.lvTrips).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

    }

}

private fun AlertDialog.Builder.setPositiveButton(s: String, function: () -> Unit) {

}
