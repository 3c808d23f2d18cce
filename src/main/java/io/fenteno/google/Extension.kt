/*
 * Converts between Google Play Billing types and the library's own models. It picks the store
 * product that matches a plan, chooses the billing product type for a distribution type, turns a
 * billing error state into a PLYError and maps a purchase's state. The functions share no state,
 * so each can be called on its own.
 */
package io.fenteno.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import java.util.Locale

/**
 * First looks for a product whose id equals the plan's store id and that has a subscription offer
 * carrying the plan's base plan id. Failing that, it takes the first product with that id alone,
 * such as an in-app product. It returns null when no product id matches.
 */
internal fun List<ProductDetails>.findProductForPlan(plan: PLYPlan): ProductDetails? = this.firstOrNull {
    it.subscriptionOfferDetails?.isNotEmpty() == true &&
            it.subscriptionOfferDetails?.firstOrNull { it.basePlanId == plan.basePlanId } != null && it.productId == plan.store_product_id
} ?: this.firstOrNull { it.productId == plan.store_product_id }

internal fun DistributionType.productType(): String =
    when (this) {
        DistributionType.RENEWING_SUBSCRIPTION -> BillingClient.ProductType.SUBS
        DistributionType.NON_RENEWING_SUBSCRIPTION -> BillingClient.ProductType.SUBS
        // UNKNOWN is queried as a subscription, like both subscription kinds; only consumables and
        // non-consumables use INAPP.
        DistributionType.UNKNOWN -> BillingClient.ProductType.SUBS
        DistributionType.CONSUMABLE -> BillingClient.ProductType.INAPP
        DistributionType.NON_CONSUMABLE -> BillingClient.ProductType.INAPP
    }

// Maps Google Play Billing response codes to Fenteno errors
internal fun State.Error.toPLYError(): PLYError =
    when (this.errorCode) {
        // The codes listed get dedicated errors; any other code becomes Unknown with the numeric
        // code appended to its message.
        BillingClient.BillingResponseCode.USER_CANCELED ->
            PLYError.PaymentCancelled
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
            PLYError.CloudServiceNetworkConnectionFailed
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
            PLYError.BillingUnavailable
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
            PLYError.StoreProductNotAvailable
        BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
            PLYError.GoogleDeveloperError
        BillingClient.BillingResponseCode.ERROR ->
            PLYError.GoogleError
        else ->
            PLYError.Unknown().apply {
                // Inside apply, message refers to the new Unknown error's own message, and
                // localized text replaces it when it is empty. With an errorCode of 7, the result
                // is that text, a newline, then "Error Code: 7". Locale.US keeps the digits ASCII.
                this.message = String.format(
                    Locale.US,
                    "%s\nError Code: %d",
                    if (this.message.isNullOrEmpty()) PLYManager.safeContext?.let {
                        it.plyString(R.string.ply_in_app_unknown_error)
                    } else {
                        message
                    },
                    this@toPLYError.errorCode,
                )
            }
    }

/**
 * Only PURCHASED and PENDING carry over; any other billing state becomes UNKNOWN.
 */
internal fun Purchase.toPLYPurchaseState(): PLYPurchaseState =
    when (purchaseState) {
        Purchase.PurchaseState.PURCHASED -> PLYPurchaseState.PURCHASED
        Purchase.PurchaseState.PENDING -> PLYPurchaseState.PENDING
        else -> PLYPurchaseState.UNKNOWN
    }
