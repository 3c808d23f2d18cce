/*
 * Keeps one in-memory PLYUserData record (campaigns, screens, placements, dynamic offerings and
 * user attributes) and persists it as JSON in a cache subfolder. Reads and mutations lock on the
 * current userData instance, and every mutation ends with save(). save() cancels the pending write
 * and launches a new one on the IO dispatcher, so bursts of changes tend to collapse into fewer
 * file writes. loadUserData swaps in the decoded file contents, so changes made before it runs are
 * replaced whenever the file holds data. Attribute changes are launched in this object's scope,
 * wait for configuration, then notify Fenteno.userAttributeListener.
 */
package io.fenteno.storage.userData

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.network.PLYJsonProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

/**
 * Serves as its own coroutine scope for saves and attribute updates; close() cancels the shared
 * job those launches run under.
 */
internal object PLYUserDataStorage: PLYCoroutineScope {

    private const val FILE_NAME = "user_data.json"

    /**
     * Computed once on first use; a missing context at that moment is never retried later.
     */
    private val folder: File by lazy { File(PLYManager.safeContext?.cacheDir, "fenteno") }
    /**
     * Both the persisted state and the lock object; loadUserData replaces this reference with a
     * new instance.
     */
    internal var userData = PLYUserData()

    /**
     * The most recent write launched by save(); it is kept so that the next save() can cancel it
     * first.
     */
    private var saveJob: Job? = null

    // Every launch is done from this scope / job
    override val job: CompletableJob = SupervisorJob()

    /**
     * Returns the live instance, not a snapshot, so later mutations made here show through it.
     */
    fun getUserData(): PLYUserData = userData

    /**
     * Like the other clear methods, it empties one map under the lock and schedules a write;
     * listeners are not told.
     */
    fun clearCampaigns() {
        synchronized(userData) {
            userData.campaigns.clear()
            save()
        }
    }

    fun clearDynamicOfferings() {
        synchronized(userData) {
            userData.offerings.clear()
            save()
        }
    }

    fun clearScreens() {
        synchronized(userData) {
            userData.screens.clear()
            save()
        }
    }

    /**
     * Returns at once; the clearing runs later in this object's scope.
     */
    fun clearUserAttributes() {
        launch {
            clearUserAttributesInternal()
        }
    }

    /**
     * Returns early without saving when configuration fails or nothing is stored.
     */
    internal suspend fun clearUserAttributesInternal() {
        if (!ensureConfigured()) return

        synchronized(userData) {
            if (userData.userAttributes.isEmpty()) return
            // A copy is taken before clearing so each removed key can still be reported
            // afterwards.
            val attributes = userData.userAttributes.toList()
            userData.userAttributes.clear()
            attributes.forEach {
                // Only attributes that held a non-null value are reported as removed, always with
                // the CLIENT source.
                if (it.value.value() != null)
                    Fenteno.userAttributeListener?.onUserAttributeRemoved(it.key, PLYUserAttributeSource.CLIENT)
            }
            save()
        }
    }

    /**
     * Once the job is cancelled, new launches in this scope start cancelled, so later saves and
     * attribute updates never run.
     */
    fun close() {
        job.cancel()
    }

    /**
     * Returns true when already configured; otherwise it returns the result of a configuration
     * attempt.
     */
    internal suspend fun ensureConfigured(): Boolean {
        return if (PLYManager.isConfigured) {
            true
        } else {
            PLYManager.configure()
        }
    }

    fun getCampaignEntity(campaignId: String): PLYCampaignEntity? {
        synchronized(userData) {
            return userData.campaigns[campaignId]
        }
    }

    /**
     * Products are fetched before the lock is taken, because a suspending call cannot sit inside
     * synchronized. Stored public ids are then matched against those plans and their promo offers.
     */
    suspend fun getDynamicOfferings(): List<PLYDynamicOffering> {
        if (!ensureConfigured()) return emptyList()

        val plans = PLYProductsManager.allProducts(false).flatMap { it.plans }
        return synchronized(userData) {
            userData.offerings.values.map {
                val plan = plans.find { plan -> plan.publicId == it.planId }
                // An offer is looked up only when both an offer id and a matching plan exist;
                // otherwise offerVendorId ends up null.
                val offer = if (it.offerId != null && plan != null) {
                    plan.promoOffers?.find { offer -> offer.publicId == it.offerId }
                } else null

                val offerVendorId: String? = offer?.vendorId
                // A stored plan id that no longer matches any product yields an empty vendor id
                // rather than dropping the offering.
                val planVendorId: String = plan?.vendorId ?: ""
                val reference: String = it.reference

                // Positional copy: the first two properties, stored as public ids by
                // setDynamicOffering, are replaced by vendor ids in the returned list only.
                it.copy(offerVendorId, planVendorId, reference)
            }
        }
    }

    /**
     * Unlike getDynamicOfferings, this returns the stored public ids unchanged, as a snapshot
     * list.
     */
    internal fun getInternalDynamicOfferings(): List<PLYDynamicOffering> {
        synchronized(userData) {
            return userData.offerings.values.toList()
        }
    }

    fun getScreenEntity(screenId: String): PLYScreenEntity? {
        synchronized(userData) {
            return userData.screens[screenId]
        }
    }

    fun getUserAttribute(key: String): Any? {
        synchronized(userData) {
            // Yields null both for an unknown key and for a stored value whose value() is null.
            return userData.userAttributes.find { it.key == key }?.value?.value()
        }
    }

    /**
     * Attributes whose value() is null are left out of the returned map.
     */
    fun getUserAttributes(): Map<String, Any> {
        synchronized(userData) {
            return userData.userAttributes
                .mapNotNull { attribute -> attribute.value.value()?.let { attribute.key to it } }
                .toMap()
        }
    }

    /**
     * Creates the folder and an empty file on first run. An empty file leaves the current userData
     * untouched.
     */
    suspend fun loadUserData() {
        withContext(Dispatchers.IO) {
            try {
                if (!folder.exists()) {
                    folder.mkdirs()
                }

                val file = File(folder, FILE_NAME)

                if (!file.exists()) {
                    file.createNewFile()
                }

                file.inputStream()
                    .use { stream ->
                        if (stream.available() > 0) {
                            @OptIn(ExperimentalSerializationApi::class)
                            userData = PLYJsonProvider.json.decodeFromStream(PLYUserData.serializer(), stream)
                            PLYLogger.i("User data loaded successfully")
                        }
                    }
            } catch (error: Throwable) {
                // Any failure is only logged, so the existing in-memory data stays in use.
                PLYLogger.e("Failed to load user data from $FILE_NAME", error)
            }
        }
    }

    /**
     * Without a campaign id nothing is stored or saved.
     */
    fun onCampaignDisplayed(event: PLYEvent, currentDate: String) {
        val campaignId = event.properties.internalCampaignId
        if (campaignId == null) {
            PLYLogger.internalLog("Failed to upsert campaign entity for viewing: campaignId is null.")
            return
        }

        synchronized(userData) {
            val numberOfAppSessions = PLYSessionManager.getNumberOfAppSessions()
            // Upserts the entity: an existing one is updated from the event, otherwise a new one
            // is created; both use the current app session count.
            val campaignEntity = userData.campaigns[campaignId]?.let { PLYCampaignEntity.updatedCampaignEntityFromEvent(it, event, currentDate, numberOfAppSessions) } ?: PLYCampaignEntity.newCampaignEntityFromEvent(event, currentDate, numberOfAppSessions)
            userData.campaigns[campaignId] = campaignEntity
            save()
        }
    }

    /**
     * Only updates screens and placements that already exist and never creates them. It saves even
     * when neither one changed.
     */
    fun onPresentationClosed(event: PLYEvent, currentDate: String) {
        synchronized(userData) {
            val presentationId = event.properties.internalPresentationId
            if (presentationId != null) {
                userData.screens[presentationId]?.let { screenEntity ->
                    userData.screens[presentationId] = PLYScreenEntity.updatedScreenEntityFromEvent(screenEntity, event, currentDate, PLYSessionManager.getNumberOfAppSessions())
                } ?: PLYLogger.internalLog("Failed to update screen entity for dismissal: couldn't find an existing screen entity with presentation id: $presentationId.")
            } else {
                PLYLogger.internalLog("Failed to update screen entity for dismissal: event's presentation id is null.")
            }

            // The inner elvis logs a missing entity; the outer one logs a null placement id.
            event.properties.internalPlacementId?.let { placementId ->
                userData.placements[placementId]?.let { placementEntity ->
                    userData.placements[placementId] = PLYPlacementEntity.updatedPlacementEntityFromEvent(placementEntity, event, currentDate)

                } ?: PLYLogger.internalLog("Failed to update placement entity for dismissal: couldn't find an existing placement entity with placement id: $placementId.")
            } ?: PLYLogger.internalLog("Failed to update placement entity for dismissal: event's placement id is null.")

            save()
        }
    }

    /**
     * For example, a screen with dismissCount 2 and firstDismissDate "d1" becomes count 3, keeps
     * "d1" and takes currentDate as lastDismissDate. Placements get only their count raised.
     */
    fun onPresentationDestroyed(presentationId: String, placementId: String?, currentDate: String) {
        synchronized(userData) {
            userData.screens[presentationId]?.let {
                userData.screens[presentationId] = it.copy(dismissCount = it.dismissCount+1, firstDismissDate = it.firstDismissDate ?: currentDate, lastDismissDate = currentDate)
            } ?: PLYLogger.internalLog("Failed to update screen entity on destroy: couldn't find an existing screen entity with presentation id: $presentationId.")

            placementId?.let { placementId ->
                userData.placements[placementId]?.let { placementEntity ->
                    userData.placements[placementId] = placementEntity.copy(dismissCount = placementEntity.dismissCount+1)
                } ?: PLYLogger.internalLog("Failed to update placement entity on destroy: couldn't find an existing placement entity with placement id: $placementId.")
            } ?: PLYLogger.internalLog("Failed to update placement entity on destroy: placement id is null.")

            save()
        }
    }

    /**
     * Upserts both the screen and the placement independently, so a null id for one still lets the
     * other be recorded.
     */
    fun onPresentationDisplayed(event: PLYEvent, currentDate: String) {
        synchronized(userData) {
            val presentationId = event.properties.internalPresentationId
            if (presentationId != null) {
                val numberOfAppSessions = PLYSessionManager.getNumberOfAppSessions()
                val screenEntity = userData.screens[presentationId]?.let { PLYScreenEntity.updatedScreenEntityFromEvent(it, event, currentDate, numberOfAppSessions) } ?: PLYScreenEntity.newScreenEntityFromEvent(event, currentDate, numberOfAppSessions)
                userData.screens[presentationId] = screenEntity
            } else {
                PLYLogger.internalLog("Failed to upsert screen entity for viewing: event's presentation id is null.")
            }

            val placementId = event.properties.internalPlacementId
            if (placementId != null) {
                val placementEntity = userData.placements[placementId]?.let { PLYPlacementEntity.updatedPlacementEntityFromEvent(it, event, currentDate) } ?: PLYPlacementEntity.newPlacementEntityFromEvent(event, currentDate)
                userData.placements[placementId] = placementEntity
            } else {
                PLYLogger.internalLog("Failed to upsert placement entity for viewing: event's placement id is null.")
            }

            save()
        }
    }

    /**
     * Saves even when the reference was not stored.
     */
    fun removeDynamicOffering(reference: String) {
        synchronized(userData) {
            userData.offerings.remove(reference)
            save()
        }
    }

    fun removeUserAttribute(key: String, source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT) {
        launch {
            removeUserAttributeInternal(key, source)
        }
    }

    /**
     * Notifies the listener and saves only when the key was found.
     */
    internal suspend fun removeUserAttributeInternal(key: String, source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT) {
        if (!ensureConfigured()) return

        synchronized(userData) {
            userData.userAttributes.find { it.key == key }?.let {
                userData.userAttributes.remove(it)
                Fenteno.userAttributeListener?.onUserAttributeRemoved(it.key, source)
                save()
            }
        }
    }

    /**
     * Cancellation is cooperative. It only stops a write that has not yet entered the blocking
     * section, for example one still waiting in ensureConfigured or for dispatch.
     */
    internal fun save() {
        saveJob?.cancel()

        saveJob = launch(Dispatchers.IO) {
            if (!ensureConfigured()) return@launch

            try {
                // Encoding under the lock keeps other mutations from changing the data mid-write.
                synchronized(userData) {
                    FileOutputStream(File(folder, FILE_NAME)).use { stream ->
                        @OptIn(ExperimentalSerializationApi::class)
                        PLYJsonProvider.json.encodeToStream(userData, stream)
                    }
                }
            } catch (error: Throwable) {
                PLYLogger.internalLog("Saving $FILE_NAME failed", error, LogLevel.ERROR)
            }
        }
    }

    /**
     * Keyed by internalCampaignId, so an entity with the same id overwrites the stored one.
     */
    fun setCampaignEntity(campaign: PLYCampaignEntity) {
        synchronized(userData) {
            userData.campaigns[campaign.internalCampaignId] = campaign
            save()
        }
    }

    /**
     * Checks run in this order: blank reference, configuration, plan lookup, offer lookup, then
     * capacity. Any failure logs and returns false without changing stored data.
     */
    suspend fun setDynamicOffering(reference: String, planVendorId: String, offerVendorId: String? = null): Boolean {
        if (reference.isBlank()) {
            PLYLogger.e("Failed to set dynamic offering for reference $reference: reference is empty.")
            return false
        }

        if (!ensureConfigured()) return false

        val plan = Fenteno.plan(planVendorId)
        // After this check plan is non-null and its publicId was non-null, which the later
        // non-null assertion relies on.
        if (plan?.publicId == null) {
            PLYLogger.e("Failed to set dynamic offering for reference $reference: $planVendorId does not correspond to any plan.")
            return false
        }
        val offer = offerVendorId?.let { plan.getPromoOffer(it) }
        // A missing offer is an error only when an offer vendor id was actually given.
        if (offerVendorId != null && offer == null) {
            PLYLogger.e("Failed to set dynamic offering for reference $reference: $offerVendorId don't correspond to any promo offer of plan $planVendorId.")
            return false
        }
        synchronized(userData) {
            // Replacing an existing reference is always allowed, while a new one needs free room.
            // With a max of 3 and 3 stored, updating "a" succeeds but adding "d" fails.
            return if (userData.offerings.containsKey(reference) || userData.offerings.size < PLYManager.storage.configuration.offeringMaxNumber) {
                userData.offerings[reference] = PLYDynamicOffering(offer?.publicId, plan.publicId!!, reference)
                save()
                true
            } else {
                PLYLogger.e("Failed to set dynamic offering for reference $reference: max number of dynamic offerings reached.")
                false
            }
        }
    }

    /**
     * Keyed by internalId, so an entity with the same id overwrites the stored one.
     */
    fun setScreenEntity(screen: PLYScreenEntity) {
        synchronized(userData) {
            userData.screens[screen.internalId] = screen
            save()
        }
    }

    fun setUserAttribute(key: String, value: PLYUserAttributeValue, source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT) {
        launch {
            setUserAttributeInternal(key, value, source)
        }
    }

    internal suspend fun setUserAttributeInternal(key: String, value: PLYUserAttributeValue, source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT) {
        if (!ensureConfigured()) return

        // The old entry with the same key is removed first, so each key appears at most once and
        // an updated attribute moves to the end.
        synchronized(userData) {
            userData.userAttributes.find { it.key == key }?.let {
                userData.userAttributes.remove(it)
            }

            userData.userAttributes.add(PLYUserAttribute(key, value))

            // Setting a value whose value() is null stores it silently, with no set or removed
            // notification.
            value.value()?.let {
                Fenteno.userAttributeListener?.onUserAttributeSet(key, value.type(), it, source)
            }

            save()
        }
    }

    /**
     * Appends currentDate to the screen's convertedDates list and sets the placement's
     * lastConversionDate. Either update happens only if that entity already exists.
     */
    fun updateConvertedScreenEntity(presentationId: String, placementId: String?, currentDate: String) {
        synchronized(userData) {
            userData.screens[presentationId]?.let {
                userData.screens[presentationId] = it.copy(convertedDates = it.convertedDates + currentDate)
            } ?: PLYLogger.internalLog("Failed to update screen entity for conversion: couldn't find an existing screen entity with presentation id: $presentationId.")

            placementId?.let { placementId ->
                userData.placements[placementId]?.let { placementEntity ->
                    userData.placements[placementId] = placementEntity.copy(lastConversionDate = currentDate)
                } ?: PLYLogger.internalLog("Failed to update placement entity for conversion: couldn't find an existing placement entity with placement id: $placementId.")
            } ?: PLYLogger.internalLog("Failed to update placement entity for conversion: placement id is null.")

            save()
        }
    }

}
