package io.fenteno.views.presentation.models

import android.os.Parcelable
import io.fenteno.ext.ActionType
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a tap or a trigger does. id names a next step action in its flow; transition tells how the
 * step or presentation it opens is shown.
 */
@Parcelize
@Serializable
data class Action(
    val type: ActionType,
    val id: String? = null,
    val url: String? = null,
    @SerialName("placement_id")
    val placementId: String? = null,
    @SerialName("presentation_id")
    val presentationId: String? = null,
    val transition: PLYTransition? = null,
    @SerialName("is_conditional")
    val isConditional: Boolean = false
) : Parcelable
