package io.fenteno.common

import android.content.Intent
import android.net.Uri
import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.Flow
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.PLYTransitionType

/**
 * Runs the actions that need no presentation view: navigate opens the url, open_placement and
 * open_presentation fetch the presentation (for the given campaigns) and open it in PLYFlowActivity.
 * Close and next step actions are run by the presentation view showing them.
 */
suspend fun Action.start(event: String? = null, campaignIds: List<String> = emptyList()) {
    // Throws PLYError.Application until the SDK has a context.
    val context = PLYManager.requireContext()
    when (type) {
        ActionType.navigate -> url?.let {
            // NEW_TASK is needed because PLYManager normally holds the application context, which
            // cannot start an activity on its own.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        ActionType.open_placement, ActionType.open_presentation -> {
            // Only the id matching the action type is passed, since getPresentation prefers
            // presentationId over placementId when both are set.
            val properties = PLYPresentationProperties(
                placementId = placementId.takeIf { type == ActionType.open_placement },
                presentationId = presentationId.takeIf { type == ActionType.open_presentation },
                campaignIds = campaignIds,
                eventId = event,
            )
            // When no presentation can be had, nothing opens; getPresentation has already logged
            // why.
            val presentation = PLYPresentationManager.getPresentation(properties) ?: return
            // An action without a transition opens fullscreen.
            val intent = PLYFlowActivity.newIntent(context, presentation, transition?.type ?: PLYTransitionType.FULLSCREEN)
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        else -> PLYLogger.d("Action $type runs in its presentation view")
    }
}

/**
 * Fetches the step each non-conditional next step action leads to and caches it under the action id.
 */
internal suspend fun prefetchFlowNextSteps(actions: List<Action>?, flow: Flow?) {
    if (flow == null) return
    // getPresentation never reads the cache for conditional actions, so prefetching them would be
    // wasted.
    actions?.filter { it.type == ActionType.next_step && !it.isConditional }?.forEach { action ->
        val actionId = action.id ?: return@forEach
        // One failed fetch is logged and the remaining actions are still prefetched.
        try {
            val step = PLYManager.network { PLYManager.apiService.getNextStep(flow, actionId) }
            // The key is the same flow id, step id, action id and version that getStepFromCache
            // looks up.
            PLYFlowManager.addToCache(step, flow.id, flow.stepId, actionId, flow.version)
        } catch (e: Exception) {
            PLYLogger.e("Failed to prefetch next step of action $actionId", e)
        }
    }
}
