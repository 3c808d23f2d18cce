/*
 * Callback contract between a presentation flow and its host: close requests, readiness, moves to
 * a next step, and asynchronous creation of a presentation view.
 */
package io.fenteno.views.flows

import android.content.Context
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition

interface PLYFlowListener {
    fun onCloseRequested(all: Boolean)
    fun onPresentationReady(presentation: PLYPresentation)
    fun onNextStepRequest(
        actionId: String,
        isConditional: Boolean,
        transition: PLYTransition?,
    )

    /**
     * Suspends, and may return null when no view is produced.
     */
    suspend fun onPresentationRequest(
        context: Context,
        properties: PLYPresentationProperties?
    ): PLYPresentationView?
}
