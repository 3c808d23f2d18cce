package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.models.PLYPlan
import io.fenteno.views.flows.PLYFlowManager

internal object PLYPresentationManager {

    /**
     * A flow step comes from PLYFlowManager's cache unless it is conditional or not prefetched;
     * otherwise the presentation is fetched by id or by placement. Null when none can be had.
     */
    suspend fun getPresentation(properties: PLYPresentationProperties): PLYPresentation? {
        val flow = properties.flow
        val actionId = properties.flowActionId
        return try {
            // Order matters: a flow step wins over presentationId, which wins over placementId.
            val presentation = when {
                // Conditional actions, and steps missing from the cache, are fetched from the
                // network.
                flow != null && actionId != null ->
                    PLYFlowManager.getStepFromCache(flow.id, flow.stepId, actionId, flow.version)
                        ?.takeUnless { properties.isConditionalFlowAction }
                        ?: PLYManager.network { PLYManager.apiService.getNextStep(flow, actionId) }
                properties.presentationId != null ->
                    PLYManager.network { PLYManager.apiService.getPresentation(properties.presentationId) }
                properties.placementId != null ->
                    PLYManager.network { PLYManager.apiService.getPlacement(properties.placementId) }
                else -> null
            }
            presentation?.let { PLYPresentation(it, properties) }
        } catch (e: Exception) {
            PLYLogger.e("Failed to get presentation for $properties", e)
            null
        }
    }

    /**
     * A presentation closed without a purchase reports CANCELLED and no plan.
     */
    fun sendResultCallback(callback: ((PLYProductViewResult, PLYPlan) -> Unit)?) {
        // The plan is a blank PLYPlan, never null.
        callback?.invoke(PLYProductViewResult.CANCELLED, PLYPlan())
    }
}
