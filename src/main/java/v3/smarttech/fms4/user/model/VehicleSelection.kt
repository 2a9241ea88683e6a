/*
 * Pairs an id with a label, defaulting to -1 and an empty string.
 */
package v3.smarttech.fms4.user.model

data class VehicleSelection(
    var id: Int = -1,
    var label: String = ""
)
