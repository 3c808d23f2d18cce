package io.fenteno.models

import io.fenteno.ext.PLYEnvironment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A stored subscription; plan and product are filled from the loaded products after decoding.
 */
@Serializable
internal data class PLYSubscriptionData(
    val data: PLYSubscription,
    val plan: PLYPlan? = null,
    val product: PLYProduct? = null
)

/**
 * planId is required, so a subscription without plan_id fails to decode. environment is PRODUCTION
 * when absent.
 */
@Serializable
internal data class PLYSubscription(
    @SerialName("plan_id")
    val planId: String,
    val plan: PLYPlan? = null,
    val environment: PLYEnvironment = PLYEnvironment.PRODUCTION
)
