/*
 * Connects lazily to Google Play Billing, turning the callback-based startConnection into a
 * suspend call. The client is built on first use from PLYManager's context, so setContext must
 * have run before, and its purchase listener ignores every update.
 */
package io.fenteno.managers

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import io.fenteno.ext.State
import io.fenteno.google.RetryPolicy
import io.fenteno.google.toPLYError
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal object PLYStoreManager {
    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(PLYManager.requireContext())
            .setListener { _, _ -> }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }

    /**
     * Connects to Google Play Billing; a failed setup throws its PLYError, and a lost connection is
     * retried by RetryPolicy.
     */
    suspend fun checkAvailabilityOfInAppPurchase() {
        // A client that is already connected returns without a new connection attempt.
        if (billingClient.isReady) return
        suspendCancellableCoroutine { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        RetryPolicy.resetConnectionRetryPolicyCounter()
                        // The retry counter is reset on every successful setup; isActive keeps a
                        // reused listener from resuming a coroutine that already resumed or was
                        // cancelled.
                        if (continuation.isActive) continuation.resume(Unit)
                    } else if (continuation.isActive) {
                        // The billing response code is wrapped in State.Error and mapped to a
                        // PLYError, which the suspended caller receives as an exception.
                        continuation.resumeWithException(State.Error(result.responseCode).toPLYError())
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // Reconnects with this same listener, so a later setup result runs the same
                    // checks and, once the coroutine is done, only resets the retry counter.
                    RetryPolicy.connectionRetryPolicy { billingClient.startConnection(this) }
                }
            })
        }
    }
}
