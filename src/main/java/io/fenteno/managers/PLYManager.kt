/*
 * Holds the SDK's shared state: application context, storage, API service and configuration
 * manager. Builder.build calls setContext and then setApiService. storage and apiService are
 * lateinit, so reading either before that throws, while requireContext throws a
 * PLYError.Application instead. configure needs the configuration manager made by setApiService
 * and reports false through the callback when it is missing.
 */
package io.fenteno.managers

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.models.PLYError
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.PLYStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor

internal object PLYManager {
    var safeContext: Context? = null
        private set

    lateinit var storage: PLYStorage
        private set

    lateinit var apiService: PLYApiRepository
        private set

    internal var configurationManager: PLYConfigurationManager? = null
        private set

    val isConfigured: Boolean
        get() = configurationManager?.isConfigured() == true

    /**
     * Must run on the main thread, since it registers the session manager on the process lifecycle.
     */
    fun setContext(context: Context) {
        // Keeps the application context so that an activity is not held by this singleton, falling
        // back to the given context when it has none.
        safeContext = context.applicationContext ?: context
        storage = PLYStorage(requireContext())
        ProcessLifecycleOwner.get().lifecycle.addObserver(PLYSessionManager)
    }

    fun setApiService(apiService: PLYApiRepository) {
        this.apiService = apiService
        // Reads storage, so setContext must have run first; each call builds a fresh configuration
        // manager around the new service.
        configurationManager = PLYConfigurationManager(storage, apiService)
    }

    fun requireContext(): Context = safeContext ?: throw PLYError.Application("Application context not provided to SDK")

    fun isInitialized(): Boolean = safeContext != null

    suspend fun configure(callback: ((Boolean, PLYError?) -> Unit)? = null): Boolean {
        val manager = configurationManager
        if (manager == null) {
            callback?.invoke(false, PLYError.Application("Fenteno.Builder().build() was not called"))
            return false
        }
        manager.setCallback(callback)
        return manager.configure()
    }

    /**
     * Runs an API call off the main thread.
     */
    suspend fun <T> network(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * Tells the backend which platform and install a request comes from.
     */
    fun getAnalyticsInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request().newBuilder().header("X-Platform", "android")
        // The content id header is added only after PLYContentIdManager.retrieve has set the id;
        // earlier requests go without it.
        PLYContentIdManager.contentId?.let { request.header("X-Content-Id", it) }
        chain.proceed(request.build())
    }
}
