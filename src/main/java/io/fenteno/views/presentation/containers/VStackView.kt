/*
 * Builds a vertical stack: every child component that produces a view is wrapped in its own
 * FrameLayout and added to a vertical PLYStackLayout. Wrappers for children that should expand to
 * fill get height 0 and weight 1, so they share leftover space, while the others get a computed
 * height. setup sets orientation and gravity, then posts displayChildren. displayChildren creates
 * the wrappers and queues later passes that set each child's params and horizontal margins once
 * layout has run. applyDimensionsConstraints then refines the wrapper params from proportion and
 * min/max limits, measured against the visible window frame.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.fenteno.common.getDeviceType
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.isRightToLeft
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.views.PLYStackLayout
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.px
import kotlin.math.abs
import kotlin.math.roundToInt

class VStackView(
    override val context: Context,
    override val component: Stack
) : ContainerView<Stack>(context, component) {

    /**
     * Holds every child wrapper; setup makes it vertical and gives it the component's min/max
     * limits.
     */
    override val view = PLYStackLayout(context)

    private fun adjustLayoutParams(
        childComponent: Component,
        child: FentenoView<out Component>,
        container: FrameLayout,
        numberOfChildWithHeight: Int,
    ) {
        // An expanding child gets height 0 with weight 1, so LinearLayout gives it the leftover
        // vertical space. Any other child gets its computed height with weight 0.
        val (height, weight) = when {
            shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithHeight) -> 0 to 1f
            else -> container.computeHeight(height = childComponent.style().height) to 0f
        }

        container.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, height, weight).apply {
            topMargin = childComponent.style().marginTop?.px()?.roundToInt() ?: 0
            bottomMargin = childComponent.style().marginBottom?.px()?.roundToInt() ?: 0

            // For example, hAlign "trailing" with no vAlign gives END | CENTER_VERTICAL inside the
            // stack.
            gravity = getGravityOfComponent(childComponent)
        }

        // Posted, so it runs on a later main-loop pass after the caller has added the child to
        // this container. An expanding child uses MATCH_PARENT so it fills the weighted wrapper.
        container.post {

            val height = when {
                shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithHeight) ->
                    MATCH_PARENT
                else ->
                    child.getComponentView().computeHeight(
                        height = childComponent.style().height
                    )
            }

            val width = when {
                // An explicit width is computed with WRAP_CONTENT as the fill fallback when hAlign
                // is set, and with MATCH_PARENT otherwise.
                childComponent.style().width != null -> container.computeWidth(width = childComponent.style().width, fillWidth = if(childComponent.style().hAlign != null) WRAP_CONTENT else MATCH_PARENT)
                // With only hAlign set, the child wraps its content so its gravity can position it
                // inside the wrapper.
                childComponent.style().hAlign != null -> WRAP_CONTENT
                else -> MATCH_PARENT
            }

            val params = when {
                // Gravity is passed to the FrameLayout params only when an alignment is given;
                // otherwise default params are used.
                childComponent.style().hAlign != null || childComponent.style().vAlign != null -> FrameLayout.LayoutParams(
                    width,
                    height,
                    getGravityOfComponent(childComponent)
                )
                else -> FrameLayout.LayoutParams(width, height)
            }

            child.getComponentView().layoutParams = params
        }

        // Horizontal margins are applied on the child view once it has been laid out
        container.post {
            // This post is queued after the previous one, so it reads the FrameLayout params that
            // pass assigned. It then adds start and end margins.
            with(child.getComponentView()) {
                (layoutParams as FrameLayout.LayoutParams).apply {
                    marginStart = childComponent.style().marginLeft?.px()?.roundToInt() ?: 0
                    marginEnd = childComponent.style().marginRight?.px()?.roundToInt() ?: 0
                }.let { layoutParams = it }
            }
        }
    }

    private fun displayChildren(component: Stack) {
        component.components().forEachIndexed { index, childComponent ->

            FrameLayout(context).apply {
                // Each wrapper gets a fresh id.
                id = View.generateViewId()
            }.also { container ->
                container.getComponentView(childComponent)?.also { childView ->
                    if (childView.getComponentView().id == View.NO_ID) {
                        childView.getComponentView().id = View.generateViewId()
                    }

                    // On TV, non-image children may draw outside their wrapper's bounds.
                    if (getDeviceType(this.context) == "TV" && childComponent !is Image) {
                        container.clipChildren = false
                    }

                    // The child receives the stack's current state before it is attached.
                    childView.updateState(component.state)


                    container.addView(childView.getComponentView())
                    this.addChild(childView, container)

                    // The count passed is the number of children without a height.
                    adjustLayoutParams(childComponent, childView, container, component.components().filter { !it.hasHeight() }.size)
                }
            }
        }

        // A second pass, after the wrappers are attached, reapplies the height and weight of each
        // wrapper. It pairs view children with components by index.
        view.post {
            component.components().forEachIndexed { index, childComponent ->
                val child = view.getChildAt(index) as FrameLayout
                val childView = children[index]
                (child.layoutParams as LinearLayout.LayoutParams).apply {
                    when {
                        shouldTakeRemainingSpaceVertically(childView, childComponent, component.components().filter { !it.hasHeight() }.size) -> {
                            weight = 1f
                            height = 0
                        }
                        else -> {
                            height = child.computeHeight(height = childComponent.style().height)
                            weight = 0f
                        }
                    }
                }.let {
                    child.layoutParams = it
                }
            }
        }
    }

    /**
     * Null or unrecognised hAlign and vAlign values fall back to centring on that axis.
     */
    private fun getGravityOfComponent(component: Component): Int {
        val horizontalGravity = when (component.style().hAlign) {
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }

        val verticalGravity = when (component.style().vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }

        return horizontalGravity or verticalGravity
    }

    private fun shouldTakeRemainingSpaceVertically(
        childView: FentenoView<out Component>,
        child: Component,
        numberOfChildWithoutHeight: Int,
    ) = child.expandToFill == true
            && !child.hasHeight()

    override fun applyDimensionsConstraints(){
        super.applyDimensionsConstraints()

        // The visible window frame is the reference size that min/max limits are resolved against.
        val screenRect = Rect()
        view.getWindowVisibleDisplayFrame(screenRect)
        var visibleHeight = abs(screenRect.bottom - screenRect.top)
        var visibleWidth = abs(screenRect.right - screenRect.left)

        // An empty frame falls back to the stack's measured size.
        if(visibleHeight == 0){
            visibleHeight = view.measuredHeight
        }
        if(visibleWidth == 0){
            visibleWidth = view.measuredWidth
        }

        component.components().forEachIndexed { index, childComponent ->
            val child = view.getChildAt(index) as FrameLayout?
            if (child != null) {
                val proportion: Double = childComponent.style().proportion ?: 0.0
                if (proportion > 0) {
                    // The proportion acts as a width-to-height ratio of the stack's width: a
                    // measured width of 300 with proportion 1.5 gives a height of 200. Weight is
                    // cleared so that fixed height holds.
                    val height = (view.measuredWidth / proportion).roundToInt()

                    (child.layoutParams as LinearLayout.LayoutParams).apply {
                        this.height = height
                        this.weight = 0f
                    }.let { child.layoutParams = it }
                }

                val maxWidth = child.getProperDimensions(childComponent.style().maxWidth, visibleWidth)
                val minWidth = child.getProperDimensions(childComponent.style().minWidth, visibleWidth)
                val maxHeight = child.getProperDimensions(childComponent.style().maxHeight, visibleHeight)
                val minHeight = child.getProperDimensions(childComponent.style().minHeight, visibleHeight)

                // A limit is applied only when it is positive and the wrapper already measures
                // larger than it. Weight is cleared only on the stack's main axis; with VERTICAL
                // set in setup, that happens in the height branch.
                if (maxWidth > 0 && child.measuredWidth > maxWidth) {
                    (child.layoutParams as LinearLayout.LayoutParams).apply {
                        this.width = maxWidth
                        if(view.orientation == LinearLayout.HORIZONTAL){
                            this.weight = 0f
                        }
                    }.let { child.layoutParams = it }
                }

                if (maxHeight > 0 && child.measuredHeight > maxHeight) {
                    (child.layoutParams as LinearLayout.LayoutParams).apply {
                        this.height = maxHeight
                        if(view.orientation == LinearLayout.VERTICAL){
                            this.weight = 0f
                        }
                    }.let { child.layoutParams = it }
                }

                // Minimums are applied on every pass, whether or not a maximum was enforced.
                child.minimumHeight = minHeight
                child.minimumWidth = minWidth
            }
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // Passes the component's min/max limits to the layout.
        view.setParams(this.componentMinWidth, this.componentMaxWidth, this.componentMinHeight, this.componentMaxHeight)

        view.orientation = LinearLayout.VERTICAL
        view.tag = "vstack"

        val horizontalGravity = when (component.style().hAlign) {
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
        val vAlignGravity = when (component.style().vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            "middle", "center" -> Gravity.CENTER_VERTICAL
            else -> null
        }
        // Without a vertical alignment, fall back on the horizontal one (START when centered)
        val verticalGravity = vAlignGravity
            ?: if (horizontalGravity != Gravity.CENTER_HORIZONTAL) horizontalGravity else Gravity.START
        view.gravity = horizontalGravity.xor(verticalGravity)
        // Each of these setters replaces only its own axis's bits in the layout's gravity.
        view.setHorizontalGravity(horizontalGravity)
        view.setVerticalGravity(verticalGravity)

        // already setup
        if (view.childCount > 0) return

        view.post {
            // Starts from an empty layout, so wrapper indices match component indices in the
            // passes that follow.
            view.removeAllViews()

            // Right-to-left mode turns START and END margins and gravity into right and left.
            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            displayChildren(component)
        }
    }
}
