/*
 * Holds three ignition-state counts, each starting at zero when absent.
 */
package v3.smarttech.fms4.user.model

data class Ignition(
    var nil: Int = 0,
    var off: Int = 0,
    var on: Int = 0
)
