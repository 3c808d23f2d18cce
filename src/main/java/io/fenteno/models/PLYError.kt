/*
 * Error hierarchy the SDK throws or passes to callbacks; the fixed cases are singletons, and the
 * rest carry a cause, a message, or an HTTP code and body.
 */
package io.fenteno.models

sealed class PLYError(override var message: String? = null) : Exception() {
    object PaymentCancelled : PLYError("Payment cancelled")
    object CloudServiceNetworkConnectionFailed : PLYError("Network connection to the store failed")
    object BillingUnavailable : PLYError("Billing is not available on this device")
    object StoreProductNotAvailable : PLYError("Product not available in the store")
    object GoogleDeveloperError : PLYError("Google Play Billing developer error")
    object GoogleError : PLYError("Google Play Billing error")
    object Configuration : PLYError("Configuration error")
    /**
     * Takes its message from the cause, so a null cause or cause message leaves message null.
     */
    class Unknown(override val cause: Throwable? = null) : PLYError(cause?.message)
    class Application(message: String) : PLYError(message)
    /**
     * The body goes into the message as is, appearing as "null" when there is none.
     */
    class Network(val code: Int, val body: String?) : PLYError("Network error $code: $body")
}
