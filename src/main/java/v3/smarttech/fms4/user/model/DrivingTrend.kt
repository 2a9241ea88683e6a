/*
 * One trend point: a score paired with its timestamp, kept as text.
 */
package v3.smarttech.fms4.user.model

data class DrivingTrend (
    var timestamp: String = "",
    var score : Double = 0.0,
)
