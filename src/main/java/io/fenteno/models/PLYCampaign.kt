package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dates are ISO 8601 strings; a missing cap or window means that rule does not limit the campaign.
 */
@Serializable
internal data class PLYCampaign(
    @SerialName("public_id")
    val publicId: String,
    @SerialName("start_date")
    val startDate: String? = null,
    @SerialName("end_date")
    val endDate: String? = null,
    @SerialName("exposure_window")
    val exposureWindow: ExposureWindow? = null,
    @SerialName("frequency_cap")
    val frequencyCap: FrequencyCap? = null,
    @SerialName("impression_cap")
    val impressionCap: ImpressionCap? = null
)

/**
 * value is counted in unit, seconds or app sessions.
 */
@Serializable
internal data class FrequencyCap(
    val unit: FrequencyUnit,
    val value: Int
)

/**
 * value is a number of displays.
 */
@Serializable
internal data class ImpressionCap(
    val unit: ImpressionUnit,
    val value: Int
)
