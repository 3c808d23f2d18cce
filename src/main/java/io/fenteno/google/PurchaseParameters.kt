/*
 * Bundles what launching a purchase flow needs: the activity, the product details and an optional
 * subscription offer. It can also carry a previous purchase with its token and an update policy.
 */
package io.fenteno.google

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails
import io.fenteno.models.PLYPlanUpdatePolicy

internal data class PurchaseParameters(
    val activity: Activity,
    val offer: ProductDetails.SubscriptionOfferDetails? = null,
    val productDetails: ProductDetails,
    val previousPurchase: Purchase? = null,
    val previousPurchaseToken: String? = null,
    val prorationMode: PLYPlanUpdatePolicy? = null
)
