/*
 * Gson model of six integer counts. Their JSON keys, such as ">1 Day", are not legal Kotlin
 * identifiers, so SerializedName maps each one to a property.
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

data class Connection(
	@SerializedName(">1 Day")
	var moreThan1Day: Int = 0,

	@SerializedName(">1 Hr")
	var moreThan1Hour: Int = 0,

	@SerializedName(">12 Hrs")
	var moreThan12Hours: Int = 0,

	@SerializedName(">90 Days")
	var moreThan90Days: Int = 0,

	@SerializedName(">7 Days")
	var moreThan7Days: Int = 0,

	@SerializedName(">30 Days")
	var moreThan30Days: Int = 0
)
