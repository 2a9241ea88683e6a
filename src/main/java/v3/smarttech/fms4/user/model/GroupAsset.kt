package v3.smarttech.fms4.user.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson keeps these defaults for fields absent from JSON.
 */
data class GroupAsset(
    @SerializedName("group_id")
    var groupId: Int = -1,
    @SerializedName("group_name")
    var groupName: String = "",
    @SerializedName("subgroup_asset_list")
    var subGroupAssetsList: List<SubGroupAsset> = listOf()

)
