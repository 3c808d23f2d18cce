/*
 * Tracks how often each presentation was shown and dismissed, as a serializable value with
 * counters, dates and campaign ids. The first event for a screen builds an entity, and each later
 * event returns an updated copy instead of changing the stored one. The companion functions take
 * the date and session count from the caller.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYEvent
import io.fenteno.views.getCurrentDate
import kotlinx.serialization.Serializable

@Serializable
data class PLYScreenEntity(
    val vendorId: String,
    val internalId: String,
    val displayCount: Int = 0,
    val dismissCount: Int = 0,
    val firstDisplayDate: String = getCurrentDate(),
    val lastDisplayDate: String = getCurrentDate(),
    val firstDismissDate: String? = null,
    val lastDismissDate: String? = null,
    val lastSessionNumber: Int = 0,
    val convertedDates: List<String> = emptyList(),
    val campaigns: List<String> = emptyList(),
) {
    companion object {
        /**
         * Missing presentation ids become empty strings. The display count starts at 1, because
         * this event is itself the first display. The campaign list holds the event's campaign id
         * if it has one.
         */
        internal fun newScreenEntityFromEvent(event: PLYEvent, currentDate: String, appSessions: Int): PLYScreenEntity {
            return PLYScreenEntity(
                vendorId = event.properties.displayedPresentation ?: "",
                internalId = event.properties.internalPresentationId ?: "",
                convertedDates = emptyList(),
                campaigns = event.properties.internalCampaignId?.let { listOf(it) }  ?: emptyList(),
                firstDisplayDate = currentDate,
                lastDisplayDate = currentDate,
                firstDismissDate = null,
                lastDismissDate = null,
                lastSessionNumber = appSessions,
                displayCount = 1
            )
        }

        /**
         * Only viewed and closed events change the entity; any other event name returns the same
         * screen untouched.
         */
        internal fun updatedScreenEntityFromEvent(screen: PLYScreenEntity, event: PLYEvent, currentDate: String, appSessions: Int): PLYScreenEntity {
            return when(event.name) {
                "PRESENTATION_VIEWED" -> {
                    return screen.copy(
                        displayCount = screen.displayCount + 1,
                        lastDisplayDate = currentDate,
                        lastSessionNumber = appSessions,
                        campaigns = event.properties.internalCampaignId?.takeUnless {
                            screen.campaigns.contains(it)
                        }?.let {
                            screen.campaigns + it
                        } ?: screen.campaigns
                    )
                }
                "PRESENTATION_CLOSED" -> {
                    return screen.copy(
                        dismissCount = screen.dismissCount + 1,
                        firstDismissDate = screen.firstDismissDate ?: currentDate,
                        lastDismissDate = currentDate
                    )
                }
                else -> screen
            }
        }
    }
}
