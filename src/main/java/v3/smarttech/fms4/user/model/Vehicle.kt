/*
 * Holds one vehicle's identity, driver and owner fields plus mileage, fuel and engine readings as
 * a Gson-mapped record whose snake_case JSON keys are bound by SerializedName.
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default (empty string, zero or false), so Kotlin also emits a no-argument
 * constructor. Properties without an annotation, such as organization or timezone, match JSON keys
 * spelled exactly like the property name.
 */
data class Vehicle(
    @SerializedName("driver_name")
    var driverName: String = "",
    @SerializedName("vehicle_plate_no")
    var vehiclePlateNo: String = "",
    var organization: String = "",
    var state: String = "",
    var customer: String = "",
    var model: String = "",
    var timezone: String = "",
    @SerializedName("total_mileage_in_km")
    var totalMileageInKm: Double = 0.0,
    @SerializedName("total_mileage_in_liter")
    var totalMileageInLiter: Double = 0.0,
    @SerializedName("avg_speed_in_kmh")
    var avgSpeedInKmh: Double = 0.0,
    @SerializedName("asset_type")
    var assetType: String = "",
    @SerializedName("mileage_in_km")
    var mileageInKm: Double = 0.0,
    @SerializedName("fuel_usage_in_liter")
    var fuelUsageInLiter: Double = 0.0,
    @SerializedName("engine_speed_in_rpm")
    var engineSpeedInRpm: Int = 0,
    @SerializedName("engine_temperature_in_celcius")
    var engineTemperatureInCelcius: Double = 0.0,
    @SerializedName("engine_operation_hours")
    var engineOperationHours: Int = 0,
    @SerializedName("main_power_voltage")
    var mainPowerVoltage: Double = 0.0,
    @SerializedName("fuel_level_percentage")
    var fuelLevelPercentage: Double = 0.0,
    @SerializedName("cruise_control_enabled")
    var cruiseControlEnabled: Boolean = false,
    @SerializedName("vehicle_speed_in_kmh")
    var vehicleSpeedInKmh: Double = 0.0
)
