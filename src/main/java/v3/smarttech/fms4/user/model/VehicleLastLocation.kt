package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Kotlin makes a no-arg constructor and Gson keeps these defaults
 * for fields absent from JSON.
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
    var immobilizer: Boolean = false,

    @SerializedName("main_power_voltage")
    var mainPowerVoltage: String = "",

    @SerializedName("fuel_level")
    var fuelLevel: String = "",

    @SerializedName("engine_hours")
    var engineHours: String = "",

    @SerializedName("mileage")
    var mileage: String = ""
)
