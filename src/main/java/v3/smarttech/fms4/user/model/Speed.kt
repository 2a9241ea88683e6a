/*
 * Gson model of counts per speed band, each mapped by @SerializedName to a JSON key such as "0-10"
 * or "> 90". Those keys are not legal Kotlin identifiers, so the properties use other names.
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

data class Speed(
    @SerializedName("0-10")
    var _0to10: Int = 0,
    @SerializedName("10-20")
    var _10to20: Int = 0,
    @SerializedName("20-30")
    var _20to30: Int = 0,
    @SerializedName("30-40")
    var _30to40: Int = 0,
    @SerializedName("40-50")
    var _40to50: Int = 0,
    @SerializedName("50-60")
    var _50to60: Int = 0,
    @SerializedName("60-70")
    var _60to70: Int = 0,
    @SerializedName("70-80")
    var _70to80: Int = 0,
    @SerializedName("80-90")
    var _80to90: Int = 0,
    @SerializedName("> 90")
    var moreThan90 : Int = 0
)
