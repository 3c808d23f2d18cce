/*
 * Shows a flow presentation inside a bottom sheet over a fading scrim, and works out the sheet's
 * height from a ratio passed in the arguments. The factories store either a built presentation or
 * presentation properties. When the view is created, a flow listener is found, the presentation
 * view is built or requested inside a coroutine, and the bottom sheet is set up. Dragging the
 * sheet down fades the scrim, and hiding the sheet sends a back press to the activity. The view
 * model state is purged only when the fragment is being removed.
 */
package io.fenteno.views.flows.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.fenteno.R
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class PLYFlowModalFragment : Fragment() {


    /**
     * Assigned inside the view-lifecycle coroutine, so it stays null until that coroutine has run,
     * and also when neither source gives a view.
     */
    private var presentationView: PLYPresentationView? = null

    var scrimView: View? = null
        private set

    private val presentation: PLYPresentation? by lazy {
        @Suppress("DEPRECATION")
        arguments?.getParcelable("presentation")
    }
    private val properties: PLYPresentationProperties? by lazy {
        @Suppress("DEPRECATION")
        arguments?.getParcelable("properties")
    }
    /**
     * A missing or null "height" reads as 0 and falls back to 0.98, as do negative values. Larger
     * values are clamped, so 1.5 becomes 1.0.
     */
    private val heightRatio: Float by lazy {
        (arguments?.getFloat("height")?.takeIf { it > 0 }?.coerceIn(0F, 1F)) ?: 0.98F
    }


    /**
     * Each factory stores only one of "presentation" or "properties". The height ratio may be
     * null.
     */
    companion object {
        fun newInstance(presentation: PLYPresentation, heightRatio: Float?) = PLYFlowModalFragment().apply {
            arguments = bundleOf(
                "presentation" to presentation,
                "height" to heightRatio
            )
        }

        fun newInstance(properties: PLYPresentationProperties, heightRatio: Float?) = PLYFlowModalFragment().apply {
            arguments = bundleOf(
                "properties" to properties,
                "height" to heightRatio
            )
        }
    }

    /**
     * The parent fragment is checked first. Failing that, the first PLYFlowParentFragment among
     * the activity's fragments is used, or null if there is none.
     */
    private fun findFlowListener(): PLYFlowListener? {

        var listener: PLYFlowListener? = parentFragment as? PLYFlowListener

        if (listener == null) {
            listener = activity?.supportFragmentManager?.fragments
                ?.filterIsInstance<PLYFlowParentFragment>()
                ?.firstOrNull()
        }

        return listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.ply_flow_modal_fragment, container, false)
    }

    override fun onStop() {
        super.onStop()

        // Stops caused by backgrounding leave the state in place. Only an actual removal purges
        // it.
        if (isRemoving) {
            presentationView?.purgeViewModelState()
        }
    }


    @Suppress("NestedLambdaShadowedImplicitParameter")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val listener = findFlowListener()

        val bottomSheetContainer = view.findViewById<FrameLayout>(R.id.ply_bottom_sheet_container)
        // Shown at once, then faded to full opacity after a 300 ms delay over 200 ms.
        scrimView = view.findViewById<View>(R.id.ply_bottom_sheet_scrim)?.apply {
            visibility = View.VISIBLE
            animate()
                .alpha(1f)
                .setStartDelay(300L)
                .setDuration(200L)
                .start()
        }

        // Tied to the view lifecycle, so the build is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            // A given presentation is displayed as is; otherwise the flow listener is asked for one
            presentationView = if (presentation != null) {
                presentation?.let { presentation ->
                    presentation.buildView(requireContext(), presentation.properties)
                }
            } else {
                listener?.onPresentationRequest(requireContext(), properties)
            }
            presentationView?.setFlowListener(listener)
            presentationView?.let { bottomSheetContainer.addView(it) }
        }

        // BottomSheetBehavior.from throws unless the container's layout params are
        // CoordinatorLayout params carrying a BottomSheetBehavior.
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            isHideable = true
            skipCollapsed = true
        }
        (bottomSheetContainer.layoutParams as CoordinatorLayout.LayoutParams).behavior = bottomSheetBehavior


        //get screen height
        val screenHeight = resources.displayMetrics.heightPixels
        bottomSheetContainer.apply {
            // For example, a 2000 px screen with the default ratio of 0.98 gives a height of 1960
            // px.
            layoutParams.height = (heightRatio * screenHeight).toInt()
            // Clips the content to the outline of the container's background.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            requestLayout()
        }

        bottomSheetBehavior.addBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Negative offsets occur only while the sheet moves toward hidden, so an offset of
                // -0.25 gives an alpha of 0.75. Upward slides leave the alpha unchanged.
                if (slideOffset < 0) {
                    scrimView?.alpha = (1 - abs(slideOffset))
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Dismissal is sent through the activity's back dispatcher, so any registered
                    // back handling runs. The scrim is then removed from view.
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    scrimView?.visibility = View.GONE
                }
            }
        })
    }

}
