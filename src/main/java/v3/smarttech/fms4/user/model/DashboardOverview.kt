/*
 * Groups four nullable sections of a dashboard summary, any of which may be absent.
 */
package v3.smarttech.fms4.user.model

data class DashboardOverview(
	var gpsSignal: GpsSignal?,
	var connection: Connection?,
	var ignition: Ignition?,
	var speed: Speed?
)
