/*
 * Serializable plan and promo offer models decoded from backend JSON; every field is optional, so
 * a missing key decodes to null.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan of a store product; store_product_id and basePlanId name it in Google Play.
 */
@Serializable
data class PLYPlan(
    @SerialName("public_id")
    val publicId: String? = null,
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("base_plan_id")
    val basePlanId: String? = null,
    val store_product_id: String? = null,
    @SerialName("promo_offers")
    val promoOffers: List<PLYPromoOffer>? = null
) {
    /**
     * Returns the first offer with this vendor id, or null when the list is absent or has no
     * match.
     */
    fun getPromoOffer(vendorId: String): PLYPromoOffer? = promoOffers?.find { it.vendorId == vendorId }
}

@Serializable
data class PLYPromoOffer(
    @SerialName("public_id")
    val publicId: String? = null,
    @SerialName("vendor_id")
    val vendorId: String? = null
)
