package io.fenteno.google

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.g_2
import io.fenteno.models.PLYPlanUpdatePolicy

/**
 * Holds what is needed to launch a purchase; the previous purchase, its token and the proration
 * mode stay null unless the purchase replaces an existing one.
 */
internal data class PurchaseParameters(
    val activity: Activity,
    val offer: g_2.e_2? = null,
    val productDetails: g_2,
    val previousPurchase: Purchase? = null,
    val previousPurchaseToken: String? = null,
    val prorationMode: PLYPlanUpdatePolicy? = null
)
