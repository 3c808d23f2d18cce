/*
 * Keeps the user's active and expired subscription lists in memory and mirrors them to a JSON file
 * in the app cache folder. loadUserSubscriptions reads that file on the IO dispatcher and replaces
 * the in-memory object. Each setter replaces one list, passes it to the session manager, schedules
 * a save and updates the last subscription call time. Saves run as coroutines in this object's own
 * scope, and each new save cancels the one before it. The getters, the setters and the save all
 * lock on the current userSubscriptions object.
 */
package io.fenteno.storage.userSubscriptions

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.getCurrentDate
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import kotlin.io.use

internal object PLYUserSubscriptionsStorage: PLYCoroutineScope {

    override val job: Job = Job()
    private var saveJob: Job? = null

    /**
     * The context is looked up once, on first access, so later context changes do not move the
     * folder.
     */
    internal val folder: File by lazy {
        File(PLYManager.safeContext?.cacheDir, "fenteno")
    }
    private var userSubscriptions: PLYUserSubscriptions = PLYUserSubscriptions()

    private fun save() {
        // Cancelling the earlier save lets back-to-back setter calls end in a single write of the
        // latest state.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {

            // Skips the write if a newer save cancelled this one before it got here.
            if (!isActive) return@launch

            runCatching {
                val fos = FileOutputStream(File(folder, "user_subscriptions_storage.json"))
                fos.use {
                    // Encoding under the lock stops a setter from changing the lists mid-write, so
                    // the file holds one consistent snapshot.
                    synchronized(userSubscriptions) {
                        PLYJsonProvider.json.encodeToStream(
                            userSubscriptions,
                            it
                        )
                    }
                }
            }.onFailure {
                PLYLogger.internalLog("Saving user_subscriptions_storage.json failed", it, LogLevel.ERROR)
            }
        }
    }

    /**
     * Cancels the scope's job, which the save coroutines are launched under.
     */
    fun close() {
        job.cancel()
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while setters change the
     * stored list.
     */
    val activeSubscriptions: List<PLYSubscriptionData>
        get() = synchronized(userSubscriptions) {
            userSubscriptions.activeSubscriptions.toList()
        }

    val expiredSubscriptions: List<PLYSubscriptionData>
        get() = synchronized(userSubscriptions) {
            userSubscriptions.expiredSubscriptions.toList()
        }

    suspend fun loadUserSubscriptions() {
        withContext(Dispatchers.IO) {
            runCatching {
                if (!folder.exists()) {
                    folder.mkdirs()
                }

                val file = File(folder, "user_subscriptions_storage.json")
                // On first run an empty file is created, and the available() check below then
                // skips decoding and keeps the default empty object.
                if (!file.exists()) {
                    file.createNewFile()
                }

                // The inner catch logs decode failures and keeps the previous in-memory state,
                // while the outer catch covers folder and file creation errors.
                runCatching {
                    FileInputStream(file).use { fis ->
                        if (fis.available() > 0) {
                            userSubscriptions = PLYJsonProvider.json.decodeFromStream(
                                PLYUserSubscriptions.serializer(),
                                fis
                            )
                            userSubscriptions.fetchPlansAndProducts()

                            PLYLogger.internalLog("User subscriptions loaded successfully")
                        }
                    }
                }.onFailure {
                    PLYLogger.internalLog("Failed to load user subscriptions from user_subscriptions_storage.json", it, LogLevel.ERROR)
                }

            }.onFailure {
                PLYLogger.internalLog("Failed to load user subscriptions from user_subscriptions_storage.json", it, LogLevel.ERROR)
            }
        }
    }

    fun setActiveSubscriptions(subscriptions: List<PLYSubscriptionData>) {
        // Locks on userSubscriptions, like the getters, the other setter and the save.
        synchronized(userSubscriptions) {
            userSubscriptions.activeSubscriptions.clear()
            userSubscriptions.activeSubscriptions.addAll(subscriptions)
            // The session manager receives the caller's list itself, not the stored one.
            PLYSessionManager.updateActiveSubscriptionsStorage(subscriptions)
            save()

            // The date is recorded when the list is empty or has no sandbox entries. A single
            // sandbox entry among three clears it to null.
            if (subscriptions.isEmpty() || subscriptions.none { it.data.environment == PLYEnvironment.SANDBOX }) {
                PLYManager.storage.lastCallSubscription = getCurrentDate()
            } else {
                PLYManager.storage.lastCallSubscription = null
            }
        }
    }

    /**
     * Follows the same steps and lastCallSubscription rule as setActiveSubscriptions, so whichever
     * setter runs last decides that value.
     */
    fun setExpiredSubscriptions(subscriptions: List<PLYSubscriptionData>) {
        synchronized(userSubscriptions) {
            userSubscriptions.expiredSubscriptions.clear()
            userSubscriptions.expiredSubscriptions.addAll(subscriptions)
            PLYSessionManager.updateExpiredSubscriptionsStorage(subscriptions)
            save()

            if (subscriptions.isEmpty() || subscriptions.none { it.data.environment == PLYEnvironment.SANDBOX }) {
                PLYManager.storage.lastCallSubscription = getCurrentDate()
            } else {
                PLYManager.storage.lastCallSubscription = null
            }
        }
    }
}
