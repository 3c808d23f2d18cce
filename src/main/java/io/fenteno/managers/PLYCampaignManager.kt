/*
 * Decides which campaigns a trigger may run for and then starts that trigger's actions.
 * processEvent picks a matching trigger, processTrigger keeps the campaigns the trigger names that
 * pass isEligibleForCampaign, and executeActions starts each action. Eligibility applies four
 * checks in turn: date status, exposure window, impression cap and frequency cap. The per-campaign
 * display data these checks read comes from PLYUserDataStorage, and the session-based frequency
 * cap also reads the session count from PLYSessionManager.
 */
package io.fenteno.managers

import androidx.lifecycle.DefaultLifecycleObserver
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.start
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.ExposureUnit
import io.fenteno.models.FrequencyUnit
import io.fenteno.models.ImpressionUnit
import io.fenteno.models.PLYCampaign
import io.fenteno.models.PLYTrigger
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.toDate
import kotlinx.coroutines.Job
import java.util.Date

internal object PLYCampaignManager: PLYCoroutineScope, DefaultLifecycleObserver {
    override val job = Job()

    /**
     * Each action gets the event name and the public ids of every campaign passed in, not just
     * one.
     */
    suspend fun executeActions(event: String, actions: List<Action>, campaigns: List<PLYCampaign>) {
        val campaignIds = campaigns.map { it.publicId }
        actions.forEach { action ->
            action.start(event, campaignIds)
        }
    }

    /**
     * Both bounds are inclusive and a missing bound leaves that side open; for example, a start
     * date with no end date is active from the start onward.
     */
    internal fun isCampaignStatusActive(campaign: PLYCampaign, currentDate: Date): Boolean {

        val startDate = campaign.startDate?.toDate()
        val endDate = campaign.endDate?.toDate()


        return if (startDate != null && endDate != null) {
            startDate <= currentDate && currentDate <= endDate
        } else if (startDate == null && endDate != null) {
            currentDate <= endDate
        } else if (startDate != null && endDate == null) {
            startDate <= currentDate
        } else {
            // With neither date set, the campaign is never active, so it fails eligibility.
            false
        }
    }

    /**
     * Checks stop at the first failure; a campaign with no stored entity counts as zero displays.
     */
    fun isEligibleForCampaign(campaign: PLYCampaign, currentDate: Date = Date()): Boolean {

        val displayCount = PLYUserDataStorage.getCampaignEntity(campaign.publicId)?.displayCount ?: 0

        // Check campaign status
        if (!isCampaignStatusActive(campaign, currentDate)) return false


        // Check exposure window
        if (!isWithinExposureWindow(campaign, currentDate)) return false

        // Check impression cap
        if (!isWithinImpressionCap(campaign, displayCount)) return false

        // Check frequency cap
        if (!isWithinFrequencyCap(campaign, currentDate)) return false

        return true
    }

    /**
     * The window runs from the first recorded display; with no first display or no window set, the
     * check passes.
     */
    internal fun isWithinExposureWindow(campaign: PLYCampaign, currentDate: Date): Boolean {

        val firstDisplayDate = PLYUserDataStorage.getCampaignEntity(campaign.publicId)?.firstDisplayDate?.toDate()


        if (firstDisplayDate != null && campaign.exposureWindow != null) {
            when (campaign.exposureWindow.unit) {
                ExposureUnit.SECONDS -> {
                    // The window value is in seconds, so it is scaled to milliseconds; 3600 gives
                    // an end 3,600,000 ms after the first display.
                    val exposureEndDate = firstDisplayDate.time + (campaign.exposureWindow.value * 1000)
                    return firstDisplayDate.time <= currentDate.time && currentDate.time <= exposureEndDate
                }
            }
        }
        return true
    }

    internal fun isWithinFrequencyCap(campaign: PLYCampaign, currentDate: Date): Boolean {

        // A campaign never stored has no display history, so no frequency cap can apply.
        val storedCampaign = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true


        when (campaign.frequencyCap?.unit) {
            FrequencyUnit.SECONDS -> {
                val lastDisplayDate = storedCampaign.lastDisplayDate?.toDate()
                if (lastDisplayDate != null) {
                    // Integer division truncates, so a display 59.9 s ago gives 59, and a cap of
                    // 60 still blocks it.
                    val delta = (currentDate.time - lastDisplayDate.time) / 1000
                    if (campaign.frequencyCap.value > delta) {
                        return false
                    }
                }
            }

            FrequencyUnit.APP_SESSIONS -> {
                val lastSessionNumber = storedCampaign.lastSessionNumber
                // With a last session of 5, a current count of 6 and a cap of 2, the delta is 1,
                // so the campaign is blocked.
                val sessionDelta = PLYSessionManager.getNumberOfAppSessions() - lastSessionNumber
                if (campaign.frequencyCap.value > sessionDelta) {
                    return false
                }
            }

            null -> {
                return true
            }
        }
        return true
    }

    internal fun isWithinImpressionCap(campaign: PLYCampaign, displayCount: Int): Boolean {

        if (campaign.impressionCap != null) {
            when (campaign.impressionCap.unit) {
                ImpressionUnit.DISPLAYS -> {
                    // A cap of 3 allows counts 0 through 2 and blocks from the third display on.
                    if (displayCount >= campaign.impressionCap.value) {
                        return false
                    }
                }
            }
        }
        return true
    }

    suspend fun processEvent(event: PLYEvent, triggers: List<PLYTrigger>, campaigns: List<PLYCampaign>) {

        // Match event with triggers
        val matchingTrigger = triggers.filter { event is PLYEvent.AppStarted }.firstOrNull { it.event == event.name }

        matchingTrigger?.let {
            PLYLogger.d("Trigger matched for event: ${event.name}")
            processTrigger(it, campaigns)
        }
    }

    suspend fun processTrigger(trigger: PLYTrigger, campaigns: List<PLYCampaign>) {
        // Execute actions
        trigger.event?.let { eventName ->

            // Validate campaigns
            val validCampaigns = campaigns
                .filter { campaign ->
                    trigger.campaignIds.contains(campaign.publicId)
                }
                .filter { campaign -> isEligibleForCampaign(campaign) }

            // No action starts unless at least one named campaign is eligible.
            if (validCampaigns.isEmpty()) return

            executeActions(eventName, trigger.actions, validCampaigns)
        }
    }
}
