/*
 * Defines the start-up configuration and its prefetched assets; every field has a default, so JSON
 * that leaves a field out still decodes.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The configuration the backend serves at start.
 */
@Serializable
internal data class PLYConfiguration(
    @SerialName("tracked_events")
    val trackedEvents: List<String> = emptyList(),
    @SerialName("assets_to_prefetch")
    val assetsToPrefetch: List<PLYAsset> = emptyList(),
    @SerialName("offering_max_number")
    val offeringMaxNumber: Int = 10,
    val campaigns: List<PLYCampaign> = emptyList(),
    val triggers: List<PLYTrigger> = emptyList()
)

@Serializable
internal data class PLYAsset(
    val type: String,
    val url: String
)

/**
 * Keeps list order; only assets whose type is exactly "image" are kept, all others are dropped.
 */
internal fun List<PLYAsset>.getImageUrls(): List<String> = filter { it.type == "image" }.map { it.url }
