package io.fenteno.models

import io.fenteno.views.presentation.models.Action
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable model whose defaults let a decoded trigger omit any field; the JSON key "campaigns"
 * maps to campaignIds.
 */
@Serializable
internal data class PLYTrigger(
    val event: String? = null,
    val actions: List<Action> = emptyList(),
    @SerialName("campaigns") val campaignIds: List<String> = listOf()
)
