/*
 * Routes every SDK event. Display events update the stored history at once, while campaign
 * processing and the backend send run as coroutines on this object's main-thread scope. Its
 * SupervisorJob keeps one failing coroutine from cancelling the ones launched after it.
 */
package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.getCurrentDate
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object PLYEventManager : PLYCoroutineScope {
    override val job = SupervisorJob()

    /**
     * Display events update the display history, AppStarted runs the campaigns, and events named
     * in the configuration's tracked events are sent to the backend.
     */
    fun newEvent(event: PLYEvent) {
        // Taken once, so the history update and the sent event carry the same timestamp.
        val currentDate = getCurrentDate()
        when (event) {
            is PLYEvent.PresentationViewed -> {
                PLYUserDataStorage.onPresentationDisplayed(event, currentDate)
                // Only presentations shown through a campaign count toward the campaign display
                // history.
                if (event.properties.internalCampaignId != null) {
                    PLYUserDataStorage.onCampaignDisplayed(event, currentDate)
                }
            }
            is PLYEvent.PresentationClosed -> PLYUserDataStorage.onPresentationClosed(event, currentDate)
            is PLYEvent.AppStarted -> launch {
                // Read inside the coroutine, so it uses the configuration stored when the
                // coroutine runs, not when the event arrived.
                val configuration = PLYManager.storage.configuration
                PLYCampaignManager.processEvent(event, configuration.triggers, configuration.campaigns)
            }
            else -> {}
        }

        // Checked for every event type, AppStarted included, after the local handling; a failed
        // send is logged and not retried.
        if (event.name in PLYManager.storage.trackedEvents) {
            launch {
                try {
                    PLYManager.network { PLYManager.apiService.sendEvent(event, currentDate) }
                } catch (e: Exception) {
                    PLYLogger.e("Failed to send event ${event.name}", e)
                }
            }
        }
    }
}
