/*
 * Runs SDK startup: configure() creates one lazily started job on the shared scope that runs
 * init() and product fetching on the IO dispatcher, records the outcome in PLYSessionManager and
 * reports it through a stored single-use callback. If the app is not visible, the job is created
 * but left unstarted and waitingToConfigure is set, so startConfiguration() must start it later. A
 * configure() call made while a job is running waits up to 20 seconds and then cancels it. init()
 * checks in-app purchase availability and the API key, fetches configuration unless a session
 * already started, loads user state and detects an install or update.
 */
package io.fenteno.managers

import android.os.Build

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYError
import io.fenteno.models.getImageUrls
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.CoilImageLoader
import io.fenteno.views.toISO8601

import java.util.Date

import kotlin.system.measureTimeMillis
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class PLYConfigurationManager(
    private val storage: PLYStorage,
    private val apiService: PLYApiRepository
) {
    /**
     * Current startup job. It is null until the first configure() and is replaced only when null
     * or completed, so concurrent callers share one job.
     */
    private var job: Job? = null

    /**
     * Single-use listener: invokeCallback clears it, so each registered callback fires at most
     * once.
     */
    private var callback: ((Boolean, PLYError?) -> Unit)? = null

    /**
     * True while a lazily created job is waiting for the app to become visible.
     * startConfiguration() resets it.
     */
    internal var waitingToConfigure: Boolean = false

    /**
     * Emits at most one install or update event by comparing the stored version code and install
     * time with the package's values.
     */
    private fun checkFirstLaunch() {
        val context = PLYManager.safeContext ?: return

        val version = storage.clientVersionCode

        // API 28+ exposes a Long version code. Older releases give an Int, which is widened so
        // both branches compare against the stored Long.
        val newVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
        }

        val firstInstallTime: String? = try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime.let {
                Date(it).toISO8601()
            }
        } catch (e: Exception) {
            PLYLogger.e("Error to get first install date", e)
            null
        }


        when {
            // Example: stored version 12, package 13, stored install time equal to the package's
            // gives AppUpdated. A different install time gives AppInstalled and stores the new
            // time. Version 13 on both sides gives no event.
            version == newVersion -> {}
            firstInstallTime != null && storage.appInstalledAt != firstInstallTime -> {
                storage.appInstalledAt = firstInstallTime
                PLYEventManager.newEvent(PLYEvent.AppInstalled(firstInstallTime))
            }
            else -> {
                PLYEventManager.newEvent(PLYEvent.AppUpdated())
            }
        }

        // Saved after the event so the next launch with the same version takes the no-event
        // branch.
        storage.clientVersionCode = newVersion
    }

    /**
     * Invoke the callback with the given result and error
     * @param result Boolean
     * @param error PLYError?
     */
    private fun invokeCallback(result: Boolean, error: PLYError? = null) {
        // Cleared after invoking so later result paths are silent. For example, init's early
        // failure report consumes the callback before the job's own result.
        callback?.invoke(result, error)
        callback = null
    }

    /**
     * Cancel the configuration
     */
    fun cancel() {
        job?.cancel()
    }

    /**
     * Start the configuration
     * @return Boolean
     */
    suspend fun configure() : Boolean {
        // If SDK is not initialized, return false
        if (!PLYManager.isInitialized()) {
            invokeCallback(false, PLYError.Application("Application context not provided to SDK"))
            return false
        }

        // If SDK is already configured, return true
        if (isConfigured()) {
            invokeCallback(true, null)
            return true
        }

        // Start a new configuration unless one is already in progress, otherwise wait for it or time out
        if (job == null || job?.isCompleted == true) {
            job?.cancel() // Cancel previous useless job
            // LAZY means nothing runs until join() or start(). This lets the invisible-app path
            // return with the job still pending.
            job = fentenoScope.launch(start = CoroutineStart.LAZY) {
                // Skips work if the session was already marked started before this lazy job ran.
                if (PLYSessionManager.sdkStarted) return@launch
                try {
                    withContext(context = Dispatchers.IO) {
                        val duration = measureTimeMillis {
                            init()
                            PLYProductsManager.fetchProducts()
                        }
                        PLYLogger.internalLog("SDK starting duration: ${duration}ms")
                        PLYSessionManager.sdkStarted = true
                        PLYSessionManager.sdkStartDuration = duration
                        PLYSessionManager.sdkStartError = null
                        // Log `App Configured` event in Fenteno Events
                        PLYEventManager.newEvent(PLYEvent.AppConfigured())
                    }
                    invokeCallback(true, null)
                } catch (e: PLYError) {
                    // Catch(Exception) also catches CancellationException. ensureActive() rethrows
                    // it when the job was cancelled (timeout or cancel()), so cancellation records
                    // no error and calls no callback.
                    ensureActive()
                    PLYLogger.e("Unable to start sdk", e)
                    PLYSessionManager.sdkStarted = false
                    PLYSessionManager.sdkStartDuration = null
                    PLYSessionManager.sdkStartError = e.message
                    invokeCallback(false, e)
                } catch (e: Exception) {
                    ensureActive()
                    PLYLogger.e("Error to start sdk", e)
                    PLYSessionManager.sdkStarted = false
                    PLYSessionManager.sdkStartDuration = null
                    PLYSessionManager.sdkStartError = e.message
                    invokeCallback(false, PLYError.Unknown(e))
                } finally {
                    // A new session starts on success and on failure alike.
                    PLYSessionManager.startNewSession()
                }
            }

            // Returns false without running anything. The pending job starts only through
            // startConfiguration().
            if (!PLYSessionManager.isApplicationVisible) {
                PLYLogger.d("Waiting for application to be visible to start SDK")   // App is not in foreground then wait for it to be visible
                waitingToConfigure = true
                return false
            } else {
                // join() starts the lazy job and suspends until it finishes. Success or failure
                // reaches the caller through the callback and PLYSessionManager, not this return
                // value.
                job?.join()
            }
        } else {
            PLYLogger.d("Configuration already in progress, set a 20 seconds timeout")

            try {
                // On timeout the shared job is cancelled, so the next configure() sees it
                // completed and builds a new one.
                withTimeout(20.seconds) {
                    job?.join()
                }
            } catch (e: TimeoutCancellationException) {
                PLYLogger.e("Configuration is taking too long, cancelling it")
                job?.cancel("Configuration is taking too long")
                invokeCallback(false, PLYError.Application("Configuration is taking too long"))
                return false
            }
        }

        return true
    }

    /**
     * Initialize the SDK
     * This function should not be called directly, use configure() instead
     */
    internal suspend fun init() {

        val time = System.currentTimeMillis()
        PLYLogger.d("Init SDK (v.5.3.4) ...")

        // An unavailable store is recorded and reported but does not stop init. Because the
        // callback is consumed here, the later overall result is not delivered to it.
        try {
            PLYStoreManager.checkAvailabilityOfInAppPurchase()
        } catch (e: PLYError) {
            withContext(Dispatchers.Main) {
                invokeCallback(false, e)
            }
            // Set session start variables
            PLYSessionManager.sdkStarted = false
            PLYSessionManager.sdkStartDuration = null
            PLYSessionManager.sdkStartError = e.message
        }

        if (Fenteno.apiKey.isNullOrBlank()) {
            PLYLogger.e("Fenteno was not initialized. You must set an `apiKey` with `Fenteno.Builder()`")
            throw PLYError.Configuration.apply { message = "API key not set" }
        }

        // The configuration request is skipped when the session is already flagged as started.
        if (!PLYSessionManager.sdkStarted) {
            PLYLogger.d("Fetching configuration")

            val response = PLYManager.network {
                apiService.getConfiguration()
            }

            if (!response.isSuccessful) {
                // Status 521 reports failure through the callback and returns without throwing, so
                // the caller's job takes its success path.
                if (response.code() == 521) {
                    withContext(Dispatchers.Main) {
                        invokeCallback(
                            false,
                            PLYError.Configuration.apply { message = "Too many calls to start SDK" }
                        )
                    }
                    return
                }

                if (response.code() == 403) {
                    PLYLogger.e("Access forbidden, check your API key")
                    // On 403 stored data is cleared before the network error is thrown.
                    storage.clear()
                }
                throw PLYError.Network(response.code(), response.errorBody()?.string())
            }
        }

        PLYLogger.d("Configuration and products loaded")

        storage.saveTrackedEvents(storage.configuration.trackedEvents)

        // Image prefetch runs in its own coroutine and is not awaited, so init finishes without
        // waiting for it.
        fentenoScope.launch {
            CoilImageLoader.prefetchImageAssets(storage.configuration.assetsToPrefetch.getImageUrls())
        }

        // These loads run sequentially after the configuration step and before the version check.
        PLYUserAttributeManager.retrieveAttributes()
        PLYUserDataStorage.loadUserData()
        PLYContentIdManager.retrieve()

        // Check if first launch and update process
        checkFirstLaunch()
        PLYLogger.d("SDK ready")
        PLYLogger.internalLog("init duration: ${System.currentTimeMillis() - time}ms")
    }

    /**
     * Check if the SDK is configured
     * @return Boolean
     */
    fun isConfigured(): Boolean {
        // Both are required, so an uninitialized SDK is never reported as configured, even with a
        // stale sdkStarted flag.
        return PLYManager.isInitialized() && PLYSessionManager.sdkStarted
    }

    /**
     * Set the callback to be called when the configuration is done
     * @param callback Function2<Boolean, PLYError?, Unit>
     */
    fun setCallback(callback: ((Boolean, PLYError?) -> Unit)?) {
        // Null is ignored, so this setter cannot clear an already registered callback.
        if (callback != null) {
            this.callback = callback
        }
    }

    /**
     * Start the configuration
     */
    fun startConfiguration() {
        waitingToConfigure = false
        // Starts the pending lazy job. It does nothing if no job exists or it is already running
        // or finished.
        job?.start()
    }
}
