/*
 * Keeps a serializable per-campaign display history built from PLYEvent data. The first display
 * goes through newCampaignEntityFromEvent; later ones pass the stored entity to
 * updatedCampaignEntityFromEvent, which returns a modified copy instead of changing it. Callers
 * supply the current date string and session count.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYEvent
import kotlinx.serialization.Serializable

@Serializable
data class PLYCampaignEntity(
    val vendorId: String,
    val internalCampaignId: String,
    val displayCount: Int = 0,
    val firstDisplayDate: String? = null,
    val lastDisplayDate: String? = null,
    val lastSessionNumber: Int = 0,
    val placements: List<String> = emptyList(),
) {
    companion object {
        internal fun newCampaignEntityFromEvent(event: PLYEvent, currentDate: String, appSessions: Int): PLYCampaignEntity {
            return PLYCampaignEntity(
                vendorId = event.properties.campaignId ?: "",
                internalCampaignId = event.properties.internalCampaignId ?: "",
                displayCount = 1,
                firstDisplayDate = currentDate,
                lastDisplayDate = currentDate,
                lastSessionNumber = appSessions,
                placements = event.properties.placementId?.let { listOf(it) } ?: emptyList(),
            )
        }

        internal fun updatedCampaignEntityFromEvent(
            campaign: PLYCampaignEntity,
            event: PLYEvent,
            currentDate: String,
            appSessions: Int
        ): PLYCampaignEntity {
            val displayCount = campaign.displayCount + 1
            val placements = event.properties.placementId?.let {
                // Placements stay free of duplicates: ["a"] plus "a" stays ["a"], and plus "b"
                // gives ["a", "b"]. A null placement leaves the list unchanged.
                if (campaign.placements.contains(it).not()) campaign.placements + it else campaign.placements
            } ?: campaign.placements
            // The ids and firstDisplayDate are kept from the stored entity.
            return campaign.copy(
                displayCount = displayCount,
                lastDisplayDate = currentDate,
                lastSessionNumber = appSessions,
                placements = placements
            )
        }
    }
}
