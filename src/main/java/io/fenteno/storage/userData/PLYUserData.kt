/*
 * Holds a user's attributes plus keyed maps of offerings, screens, placements and campaigns, all
 * mutable and empty by default so callers can fill them in place. The internal extension
 * properties below derive values from these maps on each access: per-campaign display statistics
 * keyed like campaigns, counts summed over screens, and the most recent placement or screen found
 * by comparing date fields. Nothing is cached, so each read reflects the maps' current contents.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

@Serializable
data class PLYUserData(
    val userAttributes: MutableList<PLYUserAttribute> = mutableListOf(),
    val offerings: MutableMap<String, PLYDynamicOffering> = mutableMapOf(),
    val screens: MutableMap<String, PLYScreenEntity> = mutableMapOf(),
    val placements: MutableMap<String, PLYPlacementEntity> = mutableMapOf(),
    val campaigns: MutableMap<String, PLYCampaignEntity> = mutableMapOf()
)

internal val PLYUserData.campaignsDisplayCounts: Map<String, Int>
    get() = campaigns.mapValues { it.value.displayCount }
internal val PLYUserData.campaignsFirstDisplayDates: Map<String, String>
    get() = campaigns.mapValues { it.value.firstDisplayDate }
        .filter { it.value != null } as Map<String, String>
internal val PLYUserData.campaignsLastDisplayDates: Map<String, String?>
    get() = campaigns.mapValues { it.value.lastDisplayDate }
internal val PLYUserData.campaignsLastDisplayedSessionNumbers: Map<String, Int>
    get() = campaigns.mapValues { it.value.lastSessionNumber }
internal val PLYUserData.lastPlacementConverted: String?
    get() = placements.values
        .filter { it.lastConversionDate != null }
        .maxByOrNull { it.lastConversionDate!! }
        ?.internalId
internal val PLYUserData.lastPlacementDisplayed: String?
    get() = placements.values
        .maxByOrNull { it.lastDisplayDate }
        ?.internalId
internal val PLYUserData.lastPresentationConvertedAt: String?
    get() = this.lastPresentationConverted?.convertedDates?.lastOrNull()
internal val PLYUserData.lastPresentationConverted: PLYScreenEntity?
    get() = screens.values
        .filter { it.convertedDates.isNotEmpty() }
        .maxByOrNull { it.convertedDates.lastOrNull() ?: "" }
internal val PLYUserData.lastPresentationDismissedAt: String?
    get() = this.lastPresentationDismissed?.lastDismissDate
internal val PLYUserData.lastPresentationDismissed: PLYScreenEntity?
    get() = screens.values
        .filter { it.lastDismissDate != null }
        .maxByOrNull { it.lastDismissDate ?: "" }
internal val PLYUserData.lastPresentationDisplayedAt: String?
    get() = this.lastPresentationDisplayed?.lastDisplayDate
internal val PLYUserData.lastPresentationDisplayed: PLYScreenEntity?
    get() = screens.values.maxByOrNull { it.lastDisplayDate }
internal val PLYUserData.numberOfPresentationsDismissed: Int
    get() = screens.values.sumOf { it.dismissCount }
internal val PLYUserData.numberOfPresentationsDisplayed: Int
    get() = screens.values.sumOf { it.displayCount }
