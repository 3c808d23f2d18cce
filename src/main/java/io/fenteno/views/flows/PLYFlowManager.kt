/*
 * Keeps the process-wide state of the presentation flow being run. update records each shown
 * presentation on a back stack, caches it by flow, step and version, and starts a session the
 * first time; popLastStep walks back by re-applying the previous entry. pause only marks the flow
 * as not running and keeps the stack, cache and session, whereas stop also fires the close
 * callback, clears the stack, cache and step data, and emits a closed event. The displayed flow is
 * tracked separately through flowDisplayed and flowRemoved.
 */
package io.fenteno.views.flows

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.Flow
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.CloseSource
import java.util.Collections
import java.util.UUID

object PLYFlowManager {

    /**
     * Back stack with the newest presentation last; the queue property is a read-only view of it,
     * not a copy.
     */
    private val _queue = mutableListOf<PLYInternalPresentation>()
    val queue: List<PLYInternalPresentation>
        get() = Collections.unmodifiableList(_queue)
    /**
     * Entries stay until stop clears them.
     */
    private var cachedPresentations = mutableMapOf<StepActionKey, PLYInternalPresentation>()
    internal var currentDisplayedFlow : Flow? = null
        private set
    private var currentFlow: Flow? = null
    var isRunning = false
        private set
    private var isPaused = false

    /**
     * Reads as null while paused, even though currentFlow still holds the last flow.
     */
    val runningFlow: Flow?
        get() = if (isRunning) currentFlow else null

    var sessionId: UUID? = null
        private set

    var transitionType: String? = null
    var fromStepId: String? = null
    var fromActionId: String? = null
    private var closeCallback: ((PLYProductViewResult, PLYPlan) -> Unit)? = null

    internal fun setCloseCallback(closeCallback: ((PLYProductViewResult, PLYPlan) -> Unit)?) {
        this.closeCallback = closeCallback
    }

    fun flowDisplayed(flow: Flow?) {
        currentDisplayedFlow = flow
    }

    fun flowRemoved(flow: Flow?) {
        // Only ids are compared, so a null argument also matches when nothing is displayed, and
        // the close source is still set to SYSTEM.
        if(currentDisplayedFlow?.id == flow?.id) {
            currentDisplayedFlow = null
            PLYPresentationViewController.closeSource = CloseSource.SYSTEM
        }
    }

    fun addToCache(
        presentation: PLYInternalPresentation,
        flowId: String?,
        stepId: String?,
        actionId: String?,
        version: String?
    ) {
        // A key needs flowId, stepId and version; if any of them is null, nothing is stored.
        // actionId may be null.
        if (flowId != null && stepId != null && version != null) {
            cachedPresentations[StepActionKey(flowId, stepId, actionId, version)] = presentation
        }
    }

    fun getStepFromCache(flowId: String, stepId: String, actionId: String?, version: String): PLYInternalPresentation? {
        return cachedPresentations[StepActionKey(flowId, stepId, actionId, version)]
    }

    fun pause() {
        PLYLogger.internalLog("Flow paused")
        isPaused = true
        isRunning = false
    }

    fun popLastStep(): Boolean {
        // Example: with [A, B], B is removed and A is re-applied, returning true; with [A], A is
        // removed and false is returned.
        if(queue.isNotEmpty()) {
            _queue.removeAt(_queue.lastIndex)
        }

        queue.lastOrNull()?.let { lastPresentation ->
            update(lastPresentation, false)
            return true
        }
        return false
    }

    fun stop() {
        pause()
        PLYLogger.internalLog("Stopping flow.")
        // The callback is sent before it is cleared below, so it fires once per stop.
        PLYPresentationManager.sendResultCallback(closeCallback)
        closeCallback = null
        PLYLogger.internalLog("Flow hard stop, clearing flow cache and queue...")
        cachedPresentations.clear()
        _queue.clear()
        sessionId = null
        fromStepId = null
        fromActionId = null
        transitionType = null
        PLYEventManager.newEvent(PLYEvent.PresentationClosed())
    }

    fun update(presentation: PLYInternalPresentation, addToQueue: Boolean = true) {
        PLYLogger.internalLog("Updating flowManager with presentation: ${presentation.id}, flow: ${presentation.flow}")
        val flow = presentation.flow
        // A presentation without a flow pauses the manager and is neither queued nor cached.
        if (flow == null) {
            pause()
            return
        }

        currentFlow = flow

        if(addToQueue) {
            _queue.add(presentation)
        }
        // Cached without an action id, so lookups for the step's entry presentation must also pass
        // null.
        addToCache(presentation, flow.id, flow.stepId, null, flow.version)

        // Flow was not running
        if (!isRunning) {
            PLYLogger.internalLog("Flow was not running, starting flow...")
            isRunning = true
            isPaused = false
            // A session id that survived a pause is kept; only stop clears it.
            sessionId = sessionId ?: UUID.randomUUID()
        }

        // Log the current queue
        PLYLogger.internalLog("Flow presentations queue (${queue.size}): ${queue.joinToString { it.id }}")
    }
}
