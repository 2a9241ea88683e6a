package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

/**
 * immobilizer has no default, so Kotlin makes no no-arg constructor; Gson then skips these
 * defaults, leaving fields absent from JSON null.
 */
data class VehicleLastLocation(
    var id: Int = -1,
    var label: String = "",
    var latitude: Double =0.0,
    var longitude: Double=0.0,

    @SerializedName("location")
    var location: String = "",

    var timestamp:String="",

    @SerializedName("gps_validity")
    var gpsValidity: String = "",

    var speed: String = "",
    var heading: String = "",
    var immobilizer: Boolean,

    @SerializedName("main_power_voltage")
    var mainPowerVoltage: String = "",

    @SerializedName("fuel_level")
    var fuelLevel: String = "",

    @SerializedName("engine_hours")
    var engineHours: String = "",

    @SerializedName("mileage")
    var mileage: String = ""
)
