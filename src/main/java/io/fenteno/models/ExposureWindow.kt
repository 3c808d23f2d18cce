package io.fenteno.models

import kotlinx.serialization.Serializable

/**
 * Exposure window whose missing fields default to seconds and zero.
 */
@Serializable
data class ExposureWindow(
    val unit: ExposureUnit = ExposureUnit.SECONDS,
    val value: Long = 0
)
