/*
 * Holds one user's account and vehicle profile as a Gson-mapped record, with annotated names tying
 * properties to their JSON keys.
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so absent JSON keys keep them (ids stay -1), and Gson skips the
 * transient password both ways.
 */
data class User(
    @SerializedName("name")
    var username: String = "",
    @Transient
    var password: String = "",
    var email: String? = "",
    var language: String = "",
    var contact: String? = "",
    @SerializedName("company_name ")
    var companyName: String = "",
    @SerializedName("time_zone")
    var timeZone: String = "",
    @SerializedName("profile_image")
    var profileImage: String = "",
    @SerializedName("vehicle_plate_no")
    var vehiclePlateNo: String = "",
    @SerializedName("user_id")
    var userId: Int = -1,
    @SerializedName("vehicle_id")
    var vehicleId: Int = -1,
    @SerializedName("fms_lock")
    var immobilizerPassword: String = ""
)
