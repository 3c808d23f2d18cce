package io.fenteno.models

/**
 * How a purchase replaces an existing subscription, as Google Play Billing's replacement modes.
 */
enum class PLYPlanUpdatePolicy {
    IMMEDIATE_WITH_TIME_PRORATION,
    IMMEDIATE_AND_CHARGE_PRORATED_PRICE,
    IMMEDIATE_WITHOUT_PRORATION,
    /**
     * DEFERRED replaces the subscription only when the current one renews.
     */
    DEFERRED,
    IMMEDIATE_AND_CHARGE_FULL_PRICE
}
