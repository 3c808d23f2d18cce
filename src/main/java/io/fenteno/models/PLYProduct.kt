package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * plans defaults to empty, so a product served without plans still decodes and matches no plan id.
 */
@Serializable
data class PLYProduct(
    @SerialName("vendor_id")
    val vendorId: String? = null,
    val plans: List<PLYPlan> = emptyList()
)

/**
 * Finds the plan whose public id is planId, with the product holding it.
 */
internal fun List<PLYProduct>.findProductAndPlan(planId: String): Pair<PLYProduct, PLYPlan>? =
    firstNotNullOfOrNull { product -> product.plans.find { it.publicId == planId }?.let { product to it } }
