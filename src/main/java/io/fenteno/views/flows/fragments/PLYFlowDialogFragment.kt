/*
 * Shows a presentation in a container sized to a fraction of the screen height, over a background
 * that fades to a dim color. The arguments carry a presentation or its properties plus an optional
 * height ratio, all read lazily on first use. Creating the view sizes and clips the container,
 * starts the fade, and launches a coroutine that builds or requests the PLYPresentationView and
 * adds it. Destroying the view cancels the fade, and removal purges the presentation's view-model
 * state.
 */
package io.fenteno.views.flows.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.animation.ArgbEvaluator
import androidx.core.animation.ValueAnimator
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.launch

class PLYFlowDialogFragment : Fragment() {

    private var colorAnimation: ValueAnimator? = null

    private val properties: PLYPresentationProperties? by lazy {
        arguments?.getParcelable("properties")
    }

    private val presentation: PLYPresentation? by lazy {
        arguments?.getParcelable("presentation")
    }

    /**
     * Bundle.getFloat returns 0 for a missing or null height, which takeIf rejects, so the ratio
     * falls back to 0.5. Positive values are capped at 1: for example, 1.4 becomes 1.0 while 0.3
     * stays 0.3.
     */
    private val heightRatio: Float by lazy {
        arguments?.let {
            it.getFloat("height")
                .takeIf { h -> h > 0 }
                ?.coerceIn(0f, 1f)
        }
            ?: 0.5f
    }

    private var presentationView: PLYPresentationView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.ply_flow_dialog_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here stops the update listener from painting the background of a view that
        // has already been destroyed.
        colorAnimation?.cancel()
        colorAnimation = null
    }

    override fun onStop() {
        super.onStop()
        if (isRemoving) {
            presentationView?.purgeViewModelState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        var flowListener = parentFragment as? PLYFlowListener
        if (flowListener == null) {
            // Without a listening parent fragment, this falls back to the first
            // PLYFlowParentFragment among the activity's top-level fragments, or stays null if
            // there is none.
            flowListener = activity?.supportFragmentManager?.fragments?.filterIsInstance<PLYFlowParentFragment>()?.firstOrNull()
        }
        val container = view.findViewById<FrameLayout>(R.id.ply_dialog_container)
        val background = view.findViewById<LinearLayout>(R.id.ply_dialog_background)

        viewLifecycleOwner.lifecycleScope.launch {
            val pView = if (presentation == null) {
                flowListener?.onPresentationRequest(requireContext(), properties)
            } else {
                presentation?.buildView(requireContext(), presentation?.properties)
            }
            presentationView = pView
            pView?.setFlowListener(flowListener)
            pView?.let { container.addView(it) }
        }

        // The empty listener makes the dimmed background swallow taps, so they neither reach views
        // behind it nor trigger anything else.
        background.setOnClickListener { }

        // On a screen 2400 pixels tall with the default ratio of 0.5, the container is 1200 pixels
        // high.
        container.layoutParams.height =
            (resources.displayMetrics.heightPixels * heightRatio).toInt()
        // Clipping to the background outline keeps the presentation inside the shape of the
        // container's background.
        container.outlineProvider = ViewOutlineProvider.BACKGROUND
        container.clipToOutline = true
        container.requestLayout()

        animateBackground(background)
    }


    private fun animateBackground(background: LinearLayout) {
        // The background fades from transparent to the parsed color over 400 ms, starting 200 ms
        // after start is called. The animator is kept so onDestroyView can cancel it.
        colorAnimation = ValueAnimator.ofObject(
            ArgbEvaluator.getInstance(),
            Color.TRANSPARENT,
            Color.parseColor("#B3000000")
        ).apply {
            duration = 400
            addUpdateListener { animator ->
                val color = (animator as? ValueAnimator)?.animatedValue as? Int
                color?.let { background.setBackgroundColor(it) }
            }
            startDelay = 200
        }
        colorAnimation?.start()
    }


    companion object {

        /**
         * Creates a new instance of [PLYFlowDialogFragment].
         *
         * @param heightRatio the height ratio of the dialog. Must be between 0 and 1.
         */
        fun newInstance(
            presentation: PLYPresentation,
            heightRatio: Float?,
        ): PLYFlowDialogFragment {
            val fragment = PLYFlowDialogFragment()
            fragment.arguments = bundleOf(
                "presentation" to presentation,
                "height" to heightRatio
            )
            return fragment
        }

        /**
         * Creates a new instance of [PLYFlowDialogFragment].
         */
        fun newInstance(
            properties: PLYPresentationProperties,
            heightRatio: Float?,
        ): PLYFlowDialogFragment {
            val fragment = PLYFlowDialogFragment()
            fragment.arguments = bundleOf(
                "properties" to properties,
                "height" to heightRatio
            )
            return fragment
        }

    }

}
