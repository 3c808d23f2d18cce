package io.fenteno.storage.userData

import io.fenteno.ext.PLYEvent
import kotlinx.serialization.Serializable

/**
 * Class to store ABTest campaigns information
 *
 * @property vendorId              vendorId of the [PLYCampaign]
 * @property internalId            internalId of the [PLYCampaign]
 * @property variantId             variantId of the [PLYCampaign]
 * @property internalVariantId     internalVariantId of the [PLYCampaign]
 * @property date                  Date when the user takes this ABTest group
 */
@Serializable
data class PLYABTestEntity(
    val vendorId: String,
    val internalId: String,
    val variantId: String,
    val internalVariantId: String,
    val date: String
) {
    companion object {
        /**
         * If the campaign does not exist, insert value into the list
         * If the campaign already exists in the list, replace it with
         * the event's variant and the current date
         */
        internal fun List<PLYABTestEntity>.updateABTest(event: PLYEvent, currentDate: String): List<PLYABTestEntity> {
            // Matches only on internalId. A null internalAbTestId never matches, so each such
            // event appends another entry.
            val existingABTest = firstOrNull { it.internalId == event.properties.internalAbTestId }

            existingABTest?.let {
                val variantId = event.properties.abTestVariantId ?: ""
                val internalVariantId = event.properties.internalAbTestVariantId ?: ""

                // Drops every entry with this internalId, then appends one updated copy at the
                // end. The old vendorId is kept and duplicates collapse to one.
                return filter { abTest ->
                    abTest.internalId != event.properties.internalAbTestId
                } + it.copy(variantId = variantId, internalVariantId = internalVariantId, date = currentDate)
            } ?: let {
                // Missing event values are stored as empty strings.
                return this + PLYABTestEntity(event.properties.abTestId ?: "",
                    event.properties.internalAbTestId ?: "",
                    event.properties.abTestVariantId ?: "",
                    event.properties.internalAbTestVariantId ?: "",
                    currentDate
                )
            }
        }
    }
}
