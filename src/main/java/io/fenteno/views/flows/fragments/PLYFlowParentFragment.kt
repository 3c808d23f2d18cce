/*
 * Hosts a multi-step flow in a child FragmentContainerView and picks a modal, dialog or basic
 * child fragment for each step according to its transition type. The arguments carry the first
 * presentation and its transition, and onViewCreated shows that first step. Later steps arrive
 * through the PLYFlowListener callbacks, which build each new step from
 * PLYFlowManager.runningFlow. Back presses and close requests unwind the child back stack, remove
 * this fragment from its parent and stop PLYFlowManager, and they finish the host when it is a
 * PLYFlowActivity. PLYFlowManager is shared state: transitionType, fromActionId and fromStepId are
 * written before a step is shown, and onResume re-applies the last queued entry.
 */
package io.fenteno.views.flows.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import io.fenteno.common.prefetchFlowNextSteps
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.ext.Fenteno
import io.fenteno.models.Flow
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType
import io.fenteno.views.setTransitionAnimation
import kotlinx.coroutines.launch

internal class PLYFlowParentFragment : Fragment(), PLYFlowListener {

    /**
     * This is null when the fragment was created without a presentation, and then onViewCreated
     * shows no first step.
     */
    private val initialPresentation by lazy {
        arguments?.getParcelable<PLYPresentation>(PRESENTATION)
    }

    private val initialTransitionType by lazy {
        // When the argument is absent this falls back to FULLSCREEN, which showStep routes to
        // PLYFlowBasicFragment through its else branch.
        arguments?.getParcelable<PLYTransitionType>(TRANSITION_TYPE) ?: PLYTransitionType.FULLSCREEN
    }

    companion object {
        const val PRESENTATION = "presentation"
        const val TRANSITION_TYPE = "transitionType"

        fun newInstance(presentation: PLYPresentation?, transitionType: PLYTransitionType) = PLYFlowParentFragment().apply {
            arguments = bundleOf().apply {
                // For a null presentation the key is left out entirely, so the lazy lookup above
                // yields null.
                presentation?.let { putParcelable(PRESENTATION, presentation) }
                putParcelable(TRANSITION_TYPE, transitionType)
            }
        }
    }

    private fun handleBackPressed() {
        // Child steps are popped one at a time, and once none remain the whole flow is dismissed.
        if (childFragmentManager.backStackEntryCount > 0) {
            // If the manager reports that it could not pop its own last step, the flow is stopped,
            // but the child fragment is still popped so the screen matches the manager.
            if (!PLYFlowManager.popLastStep()) {
                PLYFlowManager.stop()
            }
            childFragmentManager.popBackStackImmediate()
        } else {
            // With no child steps left, this fragment is removed from its parent before the
            // manager stops.
            parentFragmentManager.popBackStackImmediate()
            PLYFlowManager.stop()

            if (activity is PLYFlowActivity) {
                requireActivity().supportFinishAfterTransition()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The callback is registered with this fragment as its lifecycle owner, so it only
        // intercepts back presses while the fragment is started, and it is removed when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            handleBackPressed()
        }
        PLYFlowManager.flowDisplayed(initialPresentation?.flow)

        return FragmentContainerView(requireContext()).apply {
            // The generated id is what showStep later passes to replace as the container for each
            // step.
            id = View.generateViewId()
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    private suspend fun prefetchNextSteps(actions: List<Action>?, flow: Flow?) {
        prefetchFlowNextSteps(actions, flow)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initialPresentation?.let {
            // The first step goes on the back stack only outside PLYFlowActivity, so inside that
            // activity a back press with no child steps closes the activity.
            showStep(it, initialTransitionType, it.displayMode?.heightPercentage, activity !is PLYFlowActivity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Any stored "flow_next_step" result is dropped before the manager is told the flow is
        // removed.
        childFragmentManager.clearFragmentResult("flow_next_step")
        PLYFlowManager.flowRemoved(initialPresentation?.flow)
    }

    private fun showStep(
        presentation: PLYPresentation,
        transitionType: PLYTransitionType?,
        height: Float?,
        addToBackStack: Boolean,
    ) {
        // The type is recorded on the manager before the step fragment is built, and it is null
        // when no type is given.
        PLYFlowManager.transitionType = transitionType?.name
        val fragment = when (transitionType) {
            // MODAL and DRAWER share the modal fragment, and the height percentage is passed along
            // as heightRatio.
            PLYTransitionType.MODAL, PLYTransitionType.DRAWER -> PLYFlowModalFragment.newInstance(
                presentation,
                heightRatio = height
            )
            PLYTransitionType.POPIN -> PLYFlowDialogFragment.newInstance(
                presentation,
                heightRatio = height,
            )
            else -> PLYFlowBasicFragment.newInstance(presentation)
        }
        childFragmentManager.beginTransaction().setTransitionAnimation(transitionType).apply {
            if (addToBackStack) {
                // The entry is named by stepId, for example "step_42", or by the current time in
                // milliseconds when the flow or its stepId is null.
                addToBackStack("step_${presentation.flow?.stepId ?: System.currentTimeMillis()}")
            }
        }.replace(requireView().id, fragment).commit()
    }

    override suspend fun onPresentationRequest(
        context: Context,
        properties: PLYPresentationProperties?,
    ): PLYPresentationView? {
        // Null properties are replaced with a default PLYPresentationProperties.
        return Fenteno.presentationView(
            context = context,
            properties = properties ?: PLYPresentationProperties()
        )
    }

    override fun onNextStepRequest(
        actionId: String,
        isConditional: Boolean,
        transition: PLYTransition?,
    ) {
        PLYFlowManager.fromActionId = actionId
        // This records the step being left before the next one is shown.
        PLYFlowManager.fromStepId = PLYFlowManager.runningFlow?.stepId

        val transitionType = transition?.type
        val height = transition?.heightPercentage
        val runningFlow = PLYFlowManager.runningFlow
        // This overload always adds a back stack entry, so every back press returns to the
        // previous step.
        showStep(
            properties = PLYPresentationProperties(
                backgroundColor = transition?.backgroundColors?.color(),
                flow = runningFlow,
                flowActionId = actionId,
                isConditionalFlowAction = isConditional,
            ),
            transitionType = transitionType,
            height = height,
        )
    }

    override fun onPresentationReady(presentation: PLYPresentation) {
        // Prefetching runs in lifecycleScope, so it is cancelled when the fragment is destroyed.
        lifecycleScope.launch {
            prefetchNextSteps(presentation.actions, presentation.flow)
        }
    }

    /**
     * Unlike the first overload, this one builds the step from properties rather than from a
     * resolved presentation.
     */
    private fun showStep(
        properties: PLYPresentationProperties,
        transitionType: PLYTransitionType?,
        height: Float?,
    ) {
        PLYFlowManager.transitionType = transitionType?.name
        val fragment = when (transitionType) {
            PLYTransitionType.MODAL, PLYTransitionType.DRAWER -> PLYFlowModalFragment.newInstance(
                properties,
                heightRatio = height
            )
            PLYTransitionType.POPIN -> PLYFlowDialogFragment.newInstance(
                properties,
                heightRatio = height,
            )
            else -> PLYFlowBasicFragment.newInstance(properties)
        }
        childFragmentManager.beginTransaction().setTransitionAnimation(transitionType)
            .replace(requireView().id, fragment)
            .addToBackStack("step_${properties.flow?.stepId ?: System.currentTimeMillis()}")
            .commit()
    }

    override fun onCloseRequested(all: Boolean) {
        if (all) {
            // The count is read once up front, because each pop below lowers backStackEntryCount.
            val countEntries = childFragmentManager.backStackEntryCount
            for (i in 0 until countEntries) {
                childFragmentManager.popBackStackImmediate()
            }
            parentFragmentManager.popBackStackImmediate()
            PLYFlowManager.stop()

            if (activity is PLYFlowActivity) {
                activity?.supportFinishAfterTransition()
            }
        } else {
            // Closing only the current step behaves exactly like a back press.
            handleBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-apply the last queued presentation, the step shown, to the flow manager
        val current = PLYFlowManager.queue.lastOrNull()
        current?.let {
            PLYFlowManager.update(it, false)
        }
    }
}
