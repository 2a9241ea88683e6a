/*
 * Holds a driver's behaviour summary parsed from JSON with Gson, where the @SerializedName keys
 * map snake_case JSON names onto the properties. Six event categories each come as an average
 * score with an occurrence count, and again as a single Double per category, alongside trip totals
 * and a ranking string. Nothing here computes or checks values.
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and Gson leaves a
 * property at zero or empty when its key is absent. ranking has no annotation, so its JSON key is
 * the field name itself.
 */
data class DriverBehaviour(

    @SerializedName("total_kilometer")
    var totalKilometer : Double = 0.0,

    @SerializedName("total_trips")
    var totalTrips : Int = 0,

    @SerializedName("total_hours")
    var totalHours : Int = 0,

    @SerializedName("no_of_trips")
    var noOfTrip : Int = 0,

    // Over Speeding
    @SerializedName("over_speeding_avg_score")
    var overSpeedingAvgScore : Double = 0.0,

    @SerializedName("over_speeding_occurences")
    var overSpeedingOccurences : Int = 0,


    // Acceleration
    @SerializedName("acceleration_avg_score")
    var accelerationAvgScore : Double = 0.0,

    @SerializedName("acceleration_occurences")
    var accelerationOccurences : Int = 0,

    // Speed Bump
    @SerializedName("speed_bump_avg_score")
    var speedBumpAvgScore : Double = 0.0,

    @SerializedName("speed_bump_occurences")
    var speedBumpOccurences : Int = 0,

    // Over Taking
    @SerializedName("over_taking_avg_score")
    var overTakingAvgScore : Double = 0.0,

    @SerializedName("over_taking_occurences")
    var overTakingOccurences : Int = 0,

    // Breaking
    @SerializedName("breaking_avg_score")
    var breakingAvgScore : Double = 0.0,

    @SerializedName("breaking_occurences")
    var breakingOccurences : Int = 0,

    // Lane Change
    @SerializedName("lane_change_avg_score")
    var laneChangeAvgScore : Double = 0.0,

    @SerializedName("lane_change_occurences")
    var laneChangeOccurences : Int = 0,


    @SerializedName("over_speeding")
    var overSpeeding : Double = 0.0,

    @SerializedName("acceleration")
    var acceleration : Double = 0.0,

    @SerializedName("speed_bump")
    var speed_bump : Double = 0.0,

    @SerializedName("over_taking")
    var over_taking : Double = 0.0,

    @SerializedName("breaking")
    var breaking : Double = 0.0,

    @SerializedName("lane_change")
    var lane_change : Double = 0.0,

    var ranking : String = ""
)
