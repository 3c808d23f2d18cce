/*
 * Product distribution kinds, each read and written as its snake_case SerialName; UNKNOWN is
 * likewise the plain string "unknown".
 */
package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DistributionType {
    @SerialName("renewing_subscription")
    RENEWING_SUBSCRIPTION,
    @SerialName("non_renewing_subscription")
    NON_RENEWING_SUBSCRIPTION,
    @SerialName("consumable")
    CONSUMABLE,
    @SerialName("non_consumable")
    NON_CONSUMABLE,
    @SerialName("unknown")
    UNKNOWN
}
