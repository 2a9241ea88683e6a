/*
 * Summarises one day's trips: the count, total time taken and distance covered, read from
 * snake_case JSON keys.
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

/**
 * totalTrips defaults to -1, not 0, so an absent total_trips key can be told apart from a day with
 * zero trips.
 */
data class Trip(
    @SerializedName("total_trips")
    var totalTrips: Int = -1,
    @SerializedName("total_time_taken")
    var totalTimeTaken: String="",
    var day: String="",
    @SerializedName("total_distance_covered")
    var totalDistanceCovered: Double=0.0,
)
