/*
 * Shows a single presentation view filling a nested fragment. The arguments hold either a
 * presentation or only its properties. After the view is created, a coroutine turns them into a
 * PLYPresentationView and adds it to the root frame. A stop during removal purges that view's
 * view-model state.
 */
package io.fenteno.views.flows.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.launch

class PLYFlowBasicFragment : Fragment() {

    private var presentationView: PLYPresentationView? = null

    private var properties: PLYPresentationProperties? = null

    private var presentation: PLYPresentation? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val frame = FrameLayout(requireContext())
        frame.id = View.generateViewId()
        frame.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Being clickable and focusable, the frame takes touches and focus, so they do not fall
        // through to views stacked beneath this fragment.
        frame.isClickable = true
        frame.isFocusable = true
        return frame
    }

    override fun onStop() {
        super.onStop()
        // The state is purged only on real removal; a plain stop, such as going to the background,
        // keeps it for when the fragment returns.
        if (isRemoving) {
            presentationView?.purgeViewModelState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is null when there is no parent fragment or it is not a PLYFlowListener; a
        // properties-only fragment then gets no view and the frame stays empty.
        val flowListener = parentFragment as? PLYFlowListener
        properties = arguments?.getParcelable("properties")
        presentation = arguments?.getParcelable("presentation")

        // The coroutine is scoped to the view lifecycle, so building the presentation is cancelled
        // if the view is destroyed before it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            val pView = if (presentation == null) {
                flowListener?.onPresentationRequest(requireContext(), properties)
            } else {
                presentation?.buildView(requireContext(), presentation?.properties)
            }
            presentationView = pView
            presentationView?.setFlowListener(flowListener)
            presentationView?.let { (view as? FrameLayout)?.addView(it) }
        }
    }

    companion object {

        fun newInstance(presentation: PLYPresentation): PLYFlowBasicFragment {
            val fragment = PLYFlowBasicFragment()
            fragment.arguments = bundleOf(
                "presentation" to presentation
            )
            return fragment
        }

        fun newInstance(properties: PLYPresentationProperties): PLYFlowBasicFragment {
            val fragment = PLYFlowBasicFragment()
            fragment.arguments = bundleOf(
                "properties" to properties
            )
            return fragment
        }

    }
}
