/*
 * Defines the events the SDK raises and the ids that go with them. Each PLYEvent subclass fixes
 * its name and carries a PLYEventProperties, which serializes with snake_case keys.
 * PLYEventManager.newEvent branches on the subclass and matches name against the tracked event
 * list, so a name change affects both routing and backend tracking.
 */
package io.fenteno.ext

import io.fenteno.views.presentation.PLYPresentationViewController
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An SDK event; name is what triggers and the configuration's tracked events refer to.
 */
sealed class PLYEvent(val name: String, val properties: PLYEventProperties = PLYEventProperties()) {
    /**
     * A single shared instance, whereas the other events are created anew for each occurrence.
     */
    object AppStarted : PLYEvent("APP_STARTED")
    /**
     * installedAt is kept only as appInstalledAt; every other property stays null.
     */
    class AppInstalled(installedAt: String) : PLYEvent("APP_INSTALLED", PLYEventProperties(appInstalledAt = installedAt))
    class AppUpdated : PLYEvent("APP_UPDATED")
    class AppConfigured : PLYEvent("APP_CONFIGURED")
    /**
     * The caller supplies the placement, presentation and campaign ids; a non-null
     * internalCampaignId also makes PLYEventManager record a campaign display.
     */
    class PresentationViewed(properties: PLYEventProperties) : PLYEvent("PRESENTATION_VIEWED", properties)

    /**
     * Without properties, the close is reported for the presentation shown last.
     */
    class PresentationClosed(
        properties: PLYEventProperties = PLYPresentationViewController.displayedProperties ?: PLYEventProperties()
    ) : PLYEvent("PRESENTATION_CLOSED", properties)
}

/**
 * Vendor ids are the ones set in the dashboard, internal ids the backend's own.
 */
@Serializable
data class PLYEventProperties(
    @SerialName("placement_id")
    val placementId: String? = null,
    @SerialName("internal_placement_id")
    val internalPlacementId: String? = null,
    @SerialName("displayed_presentation")
    val displayedPresentation: String? = null,
    @SerialName("internal_presentation_id")
    val internalPresentationId: String? = null,
    @SerialName("campaign_id")
    val campaignId: String? = null,
    @SerialName("internal_campaign_id")
    val internalCampaignId: String? = null,
    @SerialName("audience_id")
    val audienceId: String? = null,
    @SerialName("internal_audience_id")
    val internalAudienceId: String? = null,
    @SerialName("ab_test_id")
    val abTestId: String? = null,
    @SerialName("internal_ab_test_id")
    val internalAbTestId: String? = null,
    @SerialName("ab_test_variant_id")
    val abTestVariantId: String? = null,
    @SerialName("internal_ab_test_variant_id")
    val internalAbTestVariantId: String? = null,
    @SerialName("app_installed_at")
    val appInstalledAt: String? = null
)
