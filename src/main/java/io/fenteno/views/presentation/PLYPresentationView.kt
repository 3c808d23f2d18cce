/*
 * Custom FrameLayout that hosts one presentation. bind builds the root component's view tree and
 * an optional close button, then reports onLoaded. When the view is attached to a window, it
 * registers the step with PLYFlowManager, records the event properties in
 * PLYPresentationViewController, sends PRESENTATION_VIEWED and tells the flow listener the
 * presentation is ready. Component taps reach runAction: close and next-step actions go to the
 * flow listener when one is set, and every other action is started in fentenoScope. bind must run
 * before attachment, or onAttachedToWindow does nothing.
 */
package io.fenteno.views.presentation

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import io.fenteno.R
import io.fenteno.common.fentenoScope
import io.fenteno.common.start
import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYEventProperties
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.managers.PLYEventManager
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.getComponentView
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.CloseSource
import kotlinx.coroutines.launch

/**
 * Shows a presentation's component tree; showing it reports PRESENTATION_VIEWED.
 */
class PLYPresentationView(context: Context) : FrameLayout(context) {
    private var presentation: PLYPresentation? = null
    private var properties = PLYPresentationProperties()
    private var flowListener: PLYFlowListener? = null

    internal fun bind(presentation: PLYPresentation, properties: PLYPresentationProperties) {
        this.presentation = presentation
        this.properties = properties
        // Color.parseColor throws IllegalArgumentException on a string it cannot read.
        properties.backgroundColor?.let { setBackgroundColor(Color.parseColor(it)) }
        presentation.presentation.content?.let { content ->
            getComponentView(content)?.getComponentView()?.let {
                // Width and height fall back to MATCH_PARENT when the root style has no size or
                // gives a percentage, which computeWidth and computeHeight do not read.
                addView(it, LayoutParams(
                    it.computeWidth(width = content.style().width, fillWidth = MATCH_PARENT),
                    it.computeHeight(height = content.style().height, fillHeight = MATCH_PARENT)
                ))
            }
        }
        if (properties.displayCloseButton) {
            val closeButton = Button(context).apply {
                text = context.getString(R.string.ply_close)
                setOnClickListener { runAction(Action(ActionType.close)) }
            }
            addView(closeButton, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        // Reports success only after every view above has been added; bind has no path that passes
        // false.
        properties.onLoaded?.invoke(true)
    }

    fun setFlowListener(listener: PLYFlowListener?) {
        flowListener = listener
    }

    /**
     * Drops the presentation and listener once the view's screen is removed for good.
     */
    fun purgeViewModelState() {
        presentation = null
        flowListener = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val presentation = presentation ?: return
        // A step shown again after going back is already last in the flow's queue.
        PLYFlowManager.update(presentation.presentation, PLYFlowManager.queue.lastOrNull() != presentation.presentation)
        val eventProperties = eventProperties(presentation)
        PLYPresentationViewController.displayedProperties = eventProperties
        PLYEventManager.newEvent(PLYEvent.PresentationViewed(eventProperties))
        flowListener?.onPresentationReady(presentation)
    }

    internal fun runAction(action: Action) {
        when (action.type) {
            ActionType.close, ActionType.close_all -> {
                // close_all differs from close only in the flag passed to the close source and the
                // listener.
                val all = action.type == ActionType.close_all
                // Marks the close as SDK-driven before the listener or onClose runs.
                PLYPresentationViewController.closeSource = CloseSource.SDK(all)
                val listener = flowListener
                // With a flow listener, the flow decides how to close and no PRESENTATION_CLOSED
                // is sent here. Without one, the view reports the close itself and calls onClose.
                if (listener != null) {
                    listener.onCloseRequested(all)
                } else {
                    presentation?.let { PLYEventManager.newEvent(PLYEvent.PresentationClosed(eventProperties(it))) }
                    properties.onClose?.invoke()
                }
            }
            // A next_step action without an id does nothing, and so does any next_step action when
            // no flow listener is set.
            ActionType.next_step -> action.id?.let { flowListener?.onNextStepRequest(it, action.isConditional, action.transition) }
            else -> fentenoScope.launch { action.start(campaignIds = properties.campaignIds) }
        }
    }

    /**
     * The campaign id is the first of the properties' campaign ids, or null when there are none.
     */
    private fun eventProperties(presentation: PLYPresentation) = with(presentation.presentation) {
        PLYEventProperties(
            placementId = placementId,
            internalPlacementId = internalPlacementId,
            displayedPresentation = id,
            internalPresentationId = internalId,
            internalCampaignId = properties.campaignIds.firstOrNull(),
            audienceId = audienceId,
            internalAudienceId = internalAudienceId,
            abTestId = abTestId,
            internalAbTestId = internalAbTestId,
            abTestVariantId = abTestVariantId,
            internalAbTestVariantId = internalAbTestVariantId
        )
    }
}
