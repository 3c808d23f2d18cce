/*
 * Keeps a serializable per-placement record of display and dismissal counts plus the screens,
 * campaigns, audiences and A/B tests seen there, built and updated from events. The companion
 * creates a record from a first event and folds later events into an existing one, each time
 * returning a new copy instead of mutating. Callers pass currentDate, which is stored as the
 * display date.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYEvent
import io.fenteno.views.getCurrentDate
import kotlinx.serialization.Serializable

@Serializable
data class PLYPlacementEntity(
    val vendorId: String,
    val internalId : String,
    val displayCount: Int = 0,
    val dismissCount: Int = 0,
    val lastDisplayDate: String = getCurrentDate(),
    val lastConversionDate: String? = null,
    val audiences: List<String> = emptyList(),
    val abTests: List<PLYABTestEntity> = emptyList(),
    val screens: List<String> = emptyList(),
    val campaigns: List<String> = emptyList(),
) {
    companion object {
        /**
         * Builds the first record with displayCount 1 whatever the event name; missing placement
         * ids become empty strings, and each optional internal id becomes a one-element list, or
         * an empty list when null.
         */
        internal fun newPlacementEntityFromEvent(event: PLYEvent, currentDate: String): PLYPlacementEntity {
            return PLYPlacementEntity(
                vendorId = event.properties.placementId ?: "",
                internalId = event.properties.internalPlacementId ?: "",
                displayCount = 1,
                lastDisplayDate = currentDate,
                screens = event.properties.internalPresentationId?.let { listOf(it) } ?: emptyList(),
                campaigns = event.properties.internalCampaignId?.let { listOf(it) } ?: emptyList(),
                audiences = event.properties.internalAudienceId?.let { listOf(it) } ?: emptyList(),
                abTests = if(event.properties.internalAbTestId != null) {
                    // An A/B test entry is added only when the internal test id exists; its other
                    // ids fall back to empty strings.
                    listOf(
                        PLYABTestEntity(
                            vendorId = event.properties.abTestId ?: "",
                            internalId = event.properties.internalAbTestId ?: "",
                            variantId = event.properties.abTestVariantId ?: "",
                            internalVariantId = event.properties.internalAbTestVariantId ?: "",
                            date = currentDate
                        )
                    )
                } else emptyList()
            )
        }

        internal fun updatedPlacementEntityFromEvent(
            placement: PLYPlacementEntity,
            event: PLYEvent,
            currentDate: String
        ): PLYPlacementEntity {
            // Only the two event names below change the record; any other name returns the
            // placement as given.
            return when (event.name) {
                "PRESENTATION_VIEWED" -> {
                    val updatedDisplayCount = placement.displayCount + 1
                    // Appends the presentation id only if absent, so the list keeps insertion
                    // order without duplicates, and a null id keeps the list as is; for example
                    // screens [a] with id a stays [a], with id b becomes [a, b].
                    val updatedScreens = event.properties.internalPresentationId
                        ?.takeIf { placement.screens.contains(it) == false }
                        ?.let { placement.screens.plus(it) }
                        ?: placement.screens

                    val updatedCampaigns = event.properties.internalCampaignId
                        ?.takeIf { placement.campaigns.contains(it) == false }
                        ?.let { placement.campaigns.plus(it) }
                        ?: placement.campaigns

                    val updatedAudiences = event.properties.internalAudienceId
                        ?.takeIf { placement.audiences.contains(it) == false }
                        ?.let { placement.audiences.plus(it) }
                        ?: placement.audiences

                    // updateABTest is reached only when the event carries an internal test id;
                    // otherwise the stored tests are kept.
                    val updatedAbTests = event.properties.internalAbTestId?.let {
                        with(PLYABTestEntity) { placement.abTests.updateABTest(event, currentDate) }
                    } ?: placement.abTests

                    // Neither branch touches lastConversionDate or dismissCount here.
                    placement.copy(
                        displayCount = updatedDisplayCount,
                        lastDisplayDate = currentDate,
                        audiences = updatedAudiences,
                        abTests = updatedAbTests,
                        screens = updatedScreens,
                        campaigns = updatedCampaigns
                    )
                }
                "PRESENTATION_CLOSED" -> {
                    // A close counts a dismissal but leaves lastDisplayDate and every list
                    // unchanged.
                    val updatedDismissCount = placement.dismissCount + 1
                    placement.copy(dismissCount = updatedDismissCount)
                }
                else -> placement
            }
        }
    }
}
