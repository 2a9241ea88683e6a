/*
 * Shows a vehicle summary screen: it loads the user's vehicles into a spinner, lets the user pick
 * a date range of up to seven days, and fills driver, engine and fuel fields from a web service
 * lookup. Data moves in a fixed order: getVehicleSelection fills the spinner, and a spinner pick
 * stores the vehicle id. The pick then opens showDatePicker, whose range callback calls
 * populateUI. The chosen vehicle is kept both in selectedVehicleId and in the shared
 * UserHandler.user object, which populateUI reads. On a failed lookup, clearAllFields puts
 * placeholder dashes back into every field.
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
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import com.aminography.primecalendar.civil.CivilCalendar
import com.aminography.primedatepicker.picker.PrimeDatePicker
import com.aminography.primedatepicker.picker.callback.RangeDaysPickCallback
import com.aminography.primedatepicker.picker.theme.LightThemeFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.helper.UserHandler
import v3.smarttech.fms4.user.helper.WebserviceHandler

class VehicleActivity : Fragment() {

    /**
     * Holds -1 until the spinner reports a pick; showDatePicker checks for -1 and refuses to open
     * the calendar while no vehicle is chosen.
     */
    internal var selectedVehicleId = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_vehicle, container, false)

        // Both the From and To rows open the same range picker, because a single pick sets both
        // ends.
        v.findViewById<LinearLayout>(R.id.fromDate).setOnClickListener { showDatePicker() }
        v.findViewById<LinearLayout>(R.id.toDate).setOnClickListener { showDatePicker() }

        // Starts the asynchronous vehicle list load; the spinner stays empty until it succeeds.
        getVehicleSelection(v)

        return v
    }

    private fun getVehicleSelection(v: View) {
        // The progress bar stays visible until the success or failure handler hides it.
        v.findViewById<View>(R.id.pbVehicle).setVisibility(View.VISIBLE)
        WebserviceHandler.getVehicleSelection(UserHandler.user.userId)
            .onSuccess { vehicleSelections ->
                try {
                    // Labels are mapped in list order, so a spinner position indexes straight back
                    // into vehicleSelections for the id.
                    val vehicleSelectionList = vehicleSelections.map { it.label }
                    v.findViewById<Spinner>(R.id.vehicleSelectionSpinner).setAdapter(
                        ArrayAdapter(requireContext(), R.layout.support_simple_spinner_dropdown_item, vehicleSelectionList)
                    )

                    // Android may report the first entry as selected once the adapter is set, so
                    // the date picker can open for the first vehicle without a tap.
                    v.findViewById<Spinner>(R.id.vehicleSelectionSpinner).setOnItemSelectedListener(object :
                        AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            // The id is written both here and to the shared user object;
                            // populateUI is called with the user object's copy, while this field
                            // only gates the picker.
                            selectedVehicleId = vehicleSelections[position].id
                            UserHandler.user.vehicleId = vehicleSelections[position].id
                            UserHandler.user.vehiclePlateNo = vehicleSelections[position].label

                            showDatePicker()
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    })

                    v.findViewById<View>(R.id.pbVehicle).setVisibility(View.GONE)

                } catch (e: Exception) {
                    // Errors inside the handler, for example once the fragment is detached and
                    // requireContext throws, are printed to standard output and not shown to the
                    // user.
                    println("Error in getVehicleSelection.onSuccess e: ${e.message}")
                }
            }
            .onFailure { e ->
                try {
                    v.findViewById<View>(R.id.pbVehicle).setVisibility(View.GONE)
                    // An empty or null message falls back to the fixed text, so the toast never
                    // shows a blank line.
                    val msg = if (e.message.isNullOrEmpty()) "No vehicle record" else e.message
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    println("Error in getVehicleSelection.onFailure e: ${e.message}")
                }
            }
    }

    /**
     * Opens a bottom-sheet range calendar for the chosen vehicle, or shows a toast if none is
     * chosen; ranges longer than seven days are confirmed through a dialog before the details
     * load.
     */
    internal fun showDatePicker() {
        if (selectedVehicleId != -1) {
            val rangeDaysPickCallback = RangeDaysPickCallback { startDay, endDay ->
                val startDayDate: Date = startDay.time
                var endDayDate : Date = endDay.time

                // Labels are set to the picked range right away, using a two-digit day, English
                // short month and four-digit year regardless of device locale.
                view!!.findViewById<TextView>(R.id.tvFrom).setText(SimpleDateFormat("dd MMM yyyy", Locale.US).format(startDayDate))
                view!!.findViewById<TextView>(R.id.tvTo).setText(SimpleDateFormat("dd MMM yyyy", Locale.US).format(endDayDate))

                // whole days between the picked start and end dates
                val timeDiff = endDayDate.time - startDayDate.time
                // Integer division truncates to whole days: ends exactly nine days apart give
                // 777,600,000 ms / 1000 / 60 / 60 / 24 = 9, and a gap of 23 hours gives 0.
                val numOfDays = timeDiff / 1000 / 60 / 60 / 24
                Log.d("FMS.Driver.TripActivity.showDatePicker", "rangeDaysPickCallback number of days: " + numOfDays);

                // Seven days is accepted as is; only 8 or more triggers the dialog.
                if (numOfDays > 7) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Range of date selected are more than 7 days")
                    // Accepting moves the end to start plus seven calendar days, so a nine-day
                    // pick from day 1 becomes day 1 to day 8; populateUI then rewrites the To
                    // label with that end.
                    builder.setPositiveButton("Search 7 days of trip") { dialog, which ->
                        val tempCal = Calendar.getInstance()
                        tempCal.setTime(startDayDate)
                        tempCal.add(Calendar.DATE, 7)
                        endDayDate = tempCal.time

                        populateUI(UserHandler.user.vehicleId, startDayDate, endDayDate)
                    }
                    // Cancelling reopens the picker, so the user must pick again or dismiss the
                    // calendar.
                    builder.setNegativeButton("Cancel Search") { dialog, which ->
                        showDatePicker()
                    }
                    builder.show()
                } else {
                    populateUI(UserHandler.user.vehicleId, startDayDate, endDayDate)
                }
            }

            val lightThemeFactory = LightThemeFactory()
            val maximum = CivilCalendar()

            val minimum = CivilCalendar()
            minimum.add(Calendar.DATE, -7)

            // The calendar opens on today and maxPossibleDate blocks any future day, so every
            // range ends on or before today.
            PrimeDatePicker.bottomSheetWith(maximum)
                .pickRangeDays(rangeDaysPickCallback)
                .maxPossibleDate(maximum)
                .firstDayOfWeek(Calendar.MONDAY)
                .applyTheme(lightThemeFactory)
                .build()
                .show(parentFragmentManager, "SOME_TAG")
        } else {
            Toast.makeText(context, "Invalid vehicle selection", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Fetches details for one vehicle over the given range and writes them into three groups of
     * the layout, or clears them and shows a dialog on failure.
     */
    private fun populateUI(vehicleId: Int, startDayDate : Date, endDayDate : Date) {
        view!!.findViewById<View>(R.id.pbVehicle).setVisibility(View.VISIBLE)
        WebserviceHandler.getVehicleDetails(UserHandler.user.userId, vehicleId, startDayDate, endDayDate)
            .onSuccess { vehicle ->
                try {
                    // The labels are set again here, so after the seven-day dialog they show the
                    // shortened end date rather than the one picked.
                    view!!.findViewById<TextView>(R.id.tvFrom)
                        .setText(SimpleDateFormat("dd MMM yyyy", Locale.US).format(startDayDate))

                    view!!.findViewById<TextView>(R.id.tvTo)
                        .setText(SimpleDateFormat("dd MMM yyyy", Locale.US).format(endDayDate))

                    // "%.1f" rounds to one decimal in the device's default locale, so 12.345
                    // becomes "12.3", and some locales use a comma.
                    view!!.findViewById<TextView>(R.id.tvCurrentSpeed).setText(String.format("%.1f", vehicle.vehicleSpeedInKmh) + " Km/hr")

                    view!!.findViewById<TextView>(R.id.tvDistance).setText(String.format("%.1f", vehicle.mileageInKm) + " Km")

                    // Looking up inside each container lets the layout reuse ids such as
                    // tvTotalFuelUsage and tvTotalMileage in two groups; a search from the root
                    // view would only find the first.
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvDriverName).setText(vehicle.driverName)
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvOrganization).setText(vehicle.organization)
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvPlateNo).setText(vehicle.vehiclePlateNo)
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvCustomer).setText(vehicle.customer)
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvModel).setText(vehicle.model)
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvASsetType).setText(vehicle.assetType)
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvTotalMileage).setText(String.format("%.1f", vehicle.totalMileageInKm) + " Km")
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvTotalFuelUsage).setText(String.format("%.1f", vehicle.fuelUsageInLiter) + " Ltr")
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvAverageSpeed).setText(String.format("%.1f", vehicle.avgSpeedInKmh) + " Km/hr")
                    view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvTimeZone).setText(vehicle.timezone)

                    // This group shows bare numbers without units, unlike the same values in the
                    // driver group.
                    view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvTotalFuelUsage).setText(String.format("%.1f", vehicle.fuelUsageInLiter))
                    view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvTotalMileage).setText(String.format("%.1f", vehicle.totalMileageInKm))
                    view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvTemperature).setText(String.format("%.1f", vehicle.engineTemperatureInCelcius))
                    // Engine speed and operating hours are shown with toString, so they get no
                    // rounding or unit.
                    view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvEngineSpeed).setText(vehicle.engineSpeedInRpm.toString())
                    // This speed field shows the average speed, not the current one shown in
                    // tvCurrentSpeed.
                    view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvVehicleSpeed).setText(String.format("%.1f", vehicle.avgSpeedInKmh))
                    view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvOperatingHours).setText(vehicle.engineOperationHours.toString())

                    view!!.findViewById<View>(R.id.vehicleDetails).findViewById<TextView>(R.id.tvMainPowerVoltage).setText(String.format("%.1f", vehicle.mainPowerVoltage) + " V")
                    view!!.findViewById<View>(R.id.vehicleDetails).findViewById<TextView>(R.id.tvFuelPercentage).setText(String.format("%.1f", vehicle.fuelLevelPercentage) + "%")
                    // The toggle only mirrors the reported cruise control state; nothing here
                    // listens for taps on it.
                    view!!.findViewById<View>(R.id.vehicleDetails).findViewById<ToggleButton>(R.id.toggleCruiseControl).setChecked(vehicle.cruiseControlEnabled)

                    view!!.findViewById<View>(R.id.pbVehicle).setVisibility(View.GONE)
                } catch(e: Exception) {
                }
            }
            .onFailure { e ->
                try {
                    view!!.findViewById<TextView>(R.id.tvFrom).setText("")
                    view!!.findViewById<TextView>(R.id.tvTo).setText("")
                    view!!.findViewById<View>(R.id.pbVehicle).setVisibility(View.GONE)

                    // Clearing the old values means a failed lookup never leaves another vehicle's
                    // or range's figures on screen under the new selection.
                    clearAllFields()
                    // Uses the same fallback text as the list load when the error carries no
                    // message.
                    val msg = if (e.message.isNullOrEmpty()) "No vehicle record" else e.message
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(msg)
                    builder.setNeutralButton("OK") { dialog, which -> dialog.dismiss() }
                    builder.show()
                } catch(e: Exception) {
                }
            }
    }

    /**
     * Resets every field that populateUI writes to a dash, keeping each unit suffix, and unchecks
     * cruise control; it also empties both date labels.
     */
    private fun clearAllFields() {
        view!!.findViewById<TextView>(R.id.tvFrom).setText("")
        view!!.findViewById<TextView>(R.id.tvTo).setText("")
        view!!.findViewById<TextView>(R.id.tvCurrentSpeed).setText("- Km/hr")
        view!!.findViewById<TextView>(R.id.tvDistance).setText("- Km")

        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvDriverName).setText("-")
        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvOrganization).setText("-")
        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvPlateNo).setText("-")
        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvCustomer).setText("-")
        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvModel).setText("-")
        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvASsetType).setText("-")
        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvTotalMileage).setText("-  Km")
        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvTotalFuelUsage).setText("- Ltr")
        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvAverageSpeed).setText("- Km/hr")
        view!!.findViewById<View>(R.id.driverDetails).findViewById<TextView>(R.id.tvTimeZone).setText("-")

        view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvTotalFuelUsage).setText("-")
        view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvTotalMileage).setText("-")
        view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvTemperature).setText("-")
        view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvEngineSpeed).setText("-")
        view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvVehicleSpeed).setText("-")
        view!!.findViewById<View>(R.id.vehicleSpeedEngineSpeed).findViewById<TextView>(R.id.tvOperatingHours).setText("-")

        view!!.findViewById<View>(R.id.vehicleDetails).findViewById<TextView>(R.id.tvMainPowerVoltage).setText("- V")
        view!!.findViewById<View>(R.id.vehicleDetails).findViewById<TextView>(R.id.tvFuelPercentage).setText("- %")
        view!!.findViewById<View>(R.id.vehicleDetails).findViewById<ToggleButton>(R.id.toggleCruiseControl).setChecked(false)
    }

    companion object {
        /**
         * Builds the fragment with no arguments; all data is loaded in onCreateView from the
         * shared user object.
         */
        fun newInstance(): VehicleActivity {
            return VehicleActivity()
        }
    }
}
