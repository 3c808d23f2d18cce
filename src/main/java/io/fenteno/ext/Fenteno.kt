/*
 * Public entry point of the SDK. Builder stores the key and timeout on this object and installs
 * the context and API service on PLYManager, after which start launches configuration on the SDK's
 * IO scope. The remaining calls forward to the products, presentation and user-data managers.
 * Builder.build must run before start, because PLYManager.configure reports an error through the
 * callback when no configuration manager was set up.
 */
package io.fenteno.ext

import android.content.Context
import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.userData.PLYDynamicOffering
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Fenteno {
    /**
     * Set only by Builder.build; null until then, or when the builder was given no key.
     */
    var apiKey: String? = null
        internal set

    /**
     * Seconds allowed to connect, read and write each API call.
     */
    var networkTimeOut: Long = 30
        internal set

    var userAttributeListener: UserAttributeListener? = null

    class Builder(private val context: Context) {
        private var apiKey: String? = null
        private var networkTimeOut: Long = 30
        private var apiUrl: String? = null

        fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }

        fun networkTimeOut(seconds: Long) = apply { this.networkTimeOut = seconds }

        /**
         * Base address of the Fenteno API, ending with a slash.
         */
        fun apiUrl(apiUrl: String) = apply { this.apiUrl = apiUrl }

        /**
         * Overwrites the SDK-wide apiKey and timeout with this builder's values, unset ones
         * included, so a second build replaces the first.
         */
        fun build() {
            Fenteno.apiKey = apiKey
            Fenteno.networkTimeOut = networkTimeOut
            // InitializerProvider normally hands the context over before this.
            if (!PLYManager.isInitialized()) PLYManager.setContext(context)
            // Must follow the context step, because setApiService reads PLYManager.storage, which
            // setContext creates; a null apiUrl is passed on to PLYApiRepository as is.
            PLYManager.setApiService(PLYApiRepository(apiUrl))
        }
    }

    /**
     * Starts the SDK; callback gets whether it is configured and the error, if any.
     */
    fun start(callback: (Boolean, PLYError?) -> Unit) {
        // Returns before configuration finishes; the outcome arrives only through callback.
        fentenoScope.launch { PLYManager.configure(callback) }
    }

    /**
     * Uses the loaded product list when there is one (refresh is false) and returns the first plan
     * across all products whose vendorId matches, or null.
     */
    suspend fun plan(vendorId: String): PLYPlan? =
        PLYProductsManager.allProducts(false).flatMap { it.plans }.find { it.vendorId == vendorId }

    /**
     * Fetches the presentation the properties ask for; null, with onLoaded(false), when none can be had.
     */
    suspend fun presentationView(context: Context, properties: PLYPresentationProperties): PLYPresentationView? {
        // Fetching happens before the thread switch; getPresentation returns null rather than
        // throwing when it fails.
        val presentation = PLYPresentationManager.getPresentation(properties)
        // Main.immediate skips a redispatch when already on the main thread; building the view and
        // calling onLoaded happen there.
        return withContext(Dispatchers.Main.immediate) {
            if (presentation == null) {
                properties.onLoaded?.invoke(false)
                null
            } else {
                presentation.buildView(context, properties)
            }
        }
    }

    /**
     * The user attribute and dynamic offering calls below forward unchanged to PLYUserDataStorage.
     */
    fun setUserAttribute(key: String, value: PLYUserAttributeValue) = PLYUserDataStorage.setUserAttribute(key, value)

    fun getUserAttribute(key: String): Any? = PLYUserDataStorage.getUserAttribute(key)

    fun getUserAttributes(): Map<String, Any> = PLYUserDataStorage.getUserAttributes()

    fun removeUserAttribute(key: String) = PLYUserDataStorage.removeUserAttribute(key)

    fun clearUserAttributes() = PLYUserDataStorage.clearUserAttributes()

    suspend fun setDynamicOffering(reference: String, planVendorId: String, offerVendorId: String? = null): Boolean =
        PLYUserDataStorage.setDynamicOffering(reference, planVendorId, offerVendorId)

    suspend fun getDynamicOfferings(): List<PLYDynamicOffering> = PLYUserDataStorage.getDynamicOfferings()

    fun removeDynamicOffering(reference: String) = PLYUserDataStorage.removeDynamicOffering(reference)

    fun clearDynamicOfferings() = PLYUserDataStorage.clearDynamicOfferings()
}
