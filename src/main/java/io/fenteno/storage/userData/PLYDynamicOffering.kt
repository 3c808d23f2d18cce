package io.fenteno.storage.userData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One-letter serial names keep the encoded JSON short; changing them changes its keys.
 */
@Serializable
@SerialName("offerings")
data class PLYDynamicOffering(
    @SerialName("o")
    val offerId: String? = null,
    @SerialName("p")
    val planId: String,
    @SerialName("r")
    val reference: String
)
