package io.fenteno.models

import android.os.Parcelable
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A presentation as the backend serves it: its ids (vendor and internal), the placement, audience
 * and A/B test it was chosen for, its flow step and the component tree to render.
 */
@Parcelize
@Serializable
data class PLYInternalPresentation(
    val id: String,
    @SerialName("internal_id")
    val internalId: String? = null,
    @SerialName("placement_id")
    val placementId: String? = null,
    @SerialName("internal_placement_id")
    val internalPlacementId: String? = null,
    @SerialName("audience_id")
    val audienceId: String? = null,
    @SerialName("internal_audience_id")
    val internalAudienceId: String? = null,
    @SerialName("ab_test_id")
    val abTestId: String? = null,
    @SerialName("internal_ab_test_id")
    val internalAbTestId: String? = null,
    @SerialName("ab_test_variant_id")
    val abTestVariantId: String? = null,
    @SerialName("internal_ab_test_variant_id")
    val internalAbTestVariantId: String? = null,
    val flow: Flow? = null,
    @SerialName("display_mode")
    val displayMode: PLYTransition? = null,
    val content: Component? = null
) : Parcelable
