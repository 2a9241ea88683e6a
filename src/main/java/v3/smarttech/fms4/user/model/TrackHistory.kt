/*
 * Holds one recorded position sample from Gson-parsed JSON, with SerializedName mapping snake_case
 * keys like gps_validity and fuel_level onto camelCase properties.
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing JSON keys yield 0.0 or empty strings; coordinates and
 * speed are numeric, while heading and sensor readings stay raw strings.
 */
data class TrackHistory(
    var longitude: Double = 0.0,
    var latitude: Double = 0.0,
    var timestamp: String = "",
    @SerializedName("gps_validity")
    var gpsValidity: String = "",
    var heading: String = "",
    var location: String = "",
    var speed: Double = 0.0,
    @SerializedName("main_power_voltage")
    var mainPowerVoltage: String = "",
    @SerializedName("fuel_level")
    var fuelLevel: String = "",
    @SerializedName("engine_hours")
    var engineHours: String = "",
    @SerializedName("mileage")
    var mileage: String = "",

    )
