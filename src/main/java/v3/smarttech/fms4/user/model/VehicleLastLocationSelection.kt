/*
 * Holds the parsed list of GroupAsset entries, read from JSON key "group_asset_list_".
 */
package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

data class VehicleLastLocationSelection(
    @SerializedName("group_asset_list_")
    var groupAssetsList: List<GroupAsset>
)
