/*
 * Gson model holding counts of valid, invalid and total GPS signals, plus nullable percentages for
 * each.
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

data class GpsSignal(
    var valid: Int = 0,
    var invalid: Int = 0,
    var total: Int = 0,
    @SerializedName("validPercent")
    var validPercent: Double? = 0.0,
    @SerializedName("invalidPercent")
    var invalidPercent: Double? = 0.0
)
