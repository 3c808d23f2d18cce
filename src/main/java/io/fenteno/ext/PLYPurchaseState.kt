/*
 * State of a store purchase, as exposed by the SDK.
 */
package io.fenteno.ext

enum class PLYPurchaseState {
    PURCHASED,
    PENDING,
    UNKNOWN
}
