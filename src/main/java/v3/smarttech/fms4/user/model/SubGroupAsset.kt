/*
 * Gson model for one subgroup and its vehicles, held in GroupAsset's subgroup list; a missing id
 * stays -1.
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

/**
 * The vehicle list is read from the JSON key exactly as spelled.
 */
data class SubGroupAsset(
        @SerializedName("subgroup_id")
        var subgroupId: Int = -1,
        @SerializedName("subgroup_name")
        var subgroupName: String = "",
        @SerializedName("vechile_list")
        var vehicleList: List<VehicleLastLocation> = listOf()

)
