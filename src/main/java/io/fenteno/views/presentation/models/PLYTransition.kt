/*
 * Describes a transition that is parcelable and decoded from snake_case JSON keys; missing keys
 * fall back to fullscreen with no height or colors.
 */
package io.fenteno.views.presentation.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class PLYTransition(
    @SerialName("type")
    val type: PLYTransitionType = PLYTransitionType.FULLSCREEN,
    @SerialName("height_percentage")
    val heightPercentage: Float? = null,
    @SerialName("background_colors")
    val backgroundColors: Colors? = null
): Parcelable
