package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty collection, so encoded data lacking a field still decodes.
 */
@Serializable
data class PLYUserData(
    val userAttributes: MutableList<PLYUserAttribute> = mutableListOf(),
    val offerings: MutableMap<String, PLYDynamicOffering> = mutableMapOf(),
    val screens: MutableMap<String, PLYScreenEntity> = mutableMapOf(),
    val placements: MutableMap<String, PLYPlacementEntity> = mutableMapOf(),
    val campaigns: MutableMap<String, PLYCampaignEntity> = mutableMapOf()
)
