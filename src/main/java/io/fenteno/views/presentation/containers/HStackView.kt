/*
 * Builds a horizontal row from a Stack component by wrapping each child component's view in its
 * own FrameLayout inside a PLYStackLayout. setup applies size limits and gravity, then posts child
 * creation so it runs later on the view's message queue. displayChildren adds the wrappers, sizes
 * them with either LinearLayout weights or computed widths, and posts a second width pass.
 * applyDimensionsConstraints then overrides wrapper sizes from proportion, max and min style
 * values. Later passes find a child's wrapper by its index in the component list, so wrapper order
 * must follow that list.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.fenteno.common.getDeviceType
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.isRightToLeft
import io.fenteno.views.px
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.views.PLYStackLayout
import io.fenteno.views.presentation.views.FentenoView
import kotlin.math.roundToInt

class HStackView(override val context: Context,
                 override val component: Stack) :
    ContainerView<Stack>(context, component) {

    override val view = PLYStackLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.setParams(
            minWidth = componentMinWidth, maxWidth = componentMaxWidth,
            minHeight = componentMinHeight, maxHeight = componentMaxHeight
        )
        view.orientation = LinearLayout.HORIZONTAL
        view.tag = "hstack"

        // "center" and "middle" both center horizontally, and any other or missing value falls
        // back to START.
        val horizontalGravity = when(component.style().hAlign) {
            "leading" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            "middle" -> Gravity.CENTER_HORIZONTAL
            "trailing" -> Gravity.END
            else -> Gravity.START
        }
        val verticalGravity = when(component.style().vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }

        // The combined value and the two per-axis setters all receive the same two gravities.
        view.gravity = horizontalGravity or verticalGravity
        view.setHorizontalGravity(horizontalGravity)
        view.setVerticalGravity(verticalGravity)

        // Prevent duplication of child views
        if (view.childCount > 0) return

        // The task clears the layout before adding children, so if setup runs twice before a
        // queued task executes, only the children from the last task remain.
        view.post {
            view.removeAllViews()

            // Direction is set before children are added, so START/END gravities and the
            // marginStart/marginEnd set later mirror in right-to-left layouts.
            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            displayChildren(component)
        }
    }

    private fun displayChildren(component: Stack) {

        component.components().forEachIndexed { index, child ->
            val container = FrameLayout(context)
            container.id = View.generateViewId()

            // If no view is produced for a child, that child gets no wrapper and the rest of this
            // block is skipped.
            container.getComponentView(child)?.let {

                if (it.getComponentView().id == View.NO_ID) {
                    it.getComponentView().id = View.generateViewId()
                }
                // On TV, children other than images are left unclipped
                if(getDeviceType(context) == "TV"
                    && child !is Image) {
                    container.clipChildren = false
                }

                // The child receives the stack's state before its view is attached to the wrapper.
                it.updateState(component.state)
                container.addView(it.getComponentView())

                addChild(it, container)

                val numberOfChildWithoutWidth = component.components().filter {
                    !it.hasWidth()
                }.size

                val isLast = index == component.components().lastIndex

                adjustLayoutParams(child, it, container, numberOfChildWithoutWidth, isLast)
            }

        }
        
        // Second pass, posted once the children have been added,
        // recomputes the width of every container.
        view.post {
            // Runs after the first pass, repeating updateWidth for each wrapper now that all of
            // them are attached; it casts the child at each index to FrameLayout.
            component.components().forEachIndexed { index, child ->
                val container = view.getChildAt(index) as FrameLayout

                val numberOfChildWithoutWidth = component.components().filter {
                    !it.hasWidth()
                }.size
                val isLast = index == component.components().lastIndex
                updateWidth(container, child, numberOfChildWithoutWidth, isLast)
            }
        }
    }

    /**
     * The wrapper's width starts as WRAP_CONTENT and is then replaced by updateWidth. Its height
     * wraps content only when vAlign is "middle" and otherwise fills the row. The inner view fills
     * the wrapper's width only when updateWidth gave the wrapper a positive weight; for example,
     * width "50%" gives weight 0.5, so the inner width fill is MATCH_PARENT.
     */
    private fun adjustLayoutParams(component: Component, child: FentenoView<out Component>, container: FrameLayout, numberOfChildWithoutWidth: Int, isLast: Boolean) {
        val marginLeft = component.style().marginLeft?.px()?.roundToInt() ?: 0
        val marginRight = component.style().marginRight?.px()?.roundToInt() ?: 0

        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (component.style().vAlign == "middle") {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
        )
        params.marginStart = marginLeft
        params.marginEnd = marginRight
        params.gravity = getGravityOfComponent(component)

        container.layoutParams = params

        updateWidth(container, component, numberOfChildWithoutWidth, isLast)

        // Separators keep whatever layout params their own view already has.
        if (component !is Separator) {
            child.getComponentView().layoutParams = FrameLayout.LayoutParams(
                container.computeWidth(
                    width = component.style().width,
                    fillWidth = if (((container.layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f) > 0f) {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    } else {
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                ),
                container.computeHeight(
                    height = component.style().height,
                    fillHeight = ViewGroup.LayoutParams.MATCH_PARENT
                ),
                FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
            )
        }

        // The cast needs FrameLayout.LayoutParams, which the block above sets for every child
        // except Separators.
        container.post {
            val params = child.getComponentView().layoutParams as FrameLayout.LayoutParams
            params.topMargin = component.style().marginTop?.px()?.roundToInt() ?: 0
            params.bottomMargin = component.style().marginBottom?.px()?.roundToInt() ?: 0
            child.getComponentView().layoutParams = params
        }
    }

    /**
     * Gravity of one wrapper inside the row. Unlike the stack's own gravity, an unknown hAlign
     * centers horizontally; for example, hAlign null with vAlign "bottom" gives CENTER_HORIZONTAL
     * or BOTTOM.
     */
    private fun getGravityOfComponent(component: Component): Int {

        val horizontalGravity = when(component.style().hAlign) {
            "leading" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            "middle" -> Gravity.CENTER_HORIZONTAL
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }

        val verticalGravity = when(component.style().vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }

        return horizontalGravity or verticalGravity
    }

    private fun takeRemainingSpaceHorizontally(
        component: Component,
        numberOfChildWithoutWidth: Int,
        isLast: Boolean
    ): Boolean {
        // True only when expandToFill is true; null or false both give false.
        return component.expandToFill == true
    }

    /**
     * The visible window frame is the reference size for the max and min values; if the frame has
     * zero extent on an axis, the stack's measured size on that axis is used instead.
     */
    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()

        val rect = Rect()
        view.getWindowVisibleDisplayFrame(rect)
        var height = Math.abs(rect.bottom - rect.top)
        var width = Math.abs(rect.right - rect.left)

        if (height == 0) height = view.measuredHeight
        if (width == 0) width = view.measuredWidth

        component.components().forEachIndexed { index, child ->
            val container = view.getChildAt(index) as FrameLayout? ?: return@forEachIndexed

            child.style().proportion?.let { proportion ->

                if (proportion > 0) {
                    val params = container.layoutParams as LinearLayout.LayoutParams
                    // Width follows the stack's measured height divided by proportion, and weight
                    // is cleared so the fixed width is kept; for example, height 300 with
                    // proportion 1.5 gives 200 px.
                    params.width = (view.measuredHeight / proportion).roundToInt()
                    params.weight = 0f

                    container.layoutParams = params
                }
            }

            val maxWidth = container.getProperDimensions(child.style().maxWidth, width)
            val minWidth = container.getProperDimensions(child.style().minWidth, width)
            val maxHeight = container.getProperDimensions(child.style().maxHeight, height)
            val minHeight = container.getProperDimensions(child.style().minHeight, height)

            // The cap is applied only when the wrapper was measured wider than the limit. Because
            // setup sets a horizontal orientation, the width cap clears the weight, while the
            // height cap below leaves it unchanged.
            if (maxWidth > 0 && container.measuredWidth > maxWidth) {
                val params = container.layoutParams as LinearLayout.LayoutParams
                params.width = maxWidth
                if (view.orientation == LinearLayout.HORIZONTAL) {
                    params.weight = 0f
                }

                container.layoutParams = params
            }

            if (maxHeight > 0 && container.measuredHeight > maxHeight) {
                val params = container.layoutParams as LinearLayout.LayoutParams
                params.height = maxHeight
                if (view.orientation == LinearLayout.VERTICAL) {
                    params.weight = 0f
                }

                container.layoutParams = params
            }

            // Minimums are set on every call, whether or not any cap above was applied.
            container.minimumHeight = minHeight
            container.minimumWidth = minWidth
        }
    }

    /**
     * Expanding to fill takes precedence over any width. A width containing "%" becomes a weight:
     * for "30%", the text before "%" is "30", giving weight 0.3 and width 0. If that prefix is not
     * an integer, such as "30.5%", the weight becomes 0 while the width is still 0. Any other
     * width is computed as a fixed size with weight 0.
     */
    private fun updateWidth(
        container: FrameLayout,
        component: Component,
        numberOfChildWithoutWidth: Int,
        isLast: Boolean
    ) {
        val params = container.layoutParams as LinearLayout.LayoutParams

        if (takeRemainingSpaceHorizontally(component, numberOfChildWithoutWidth, isLast)) {
            params.width = 0
            params.weight = 1f
        } else if (component.style().width != null && component.style().width!!.contains("%")) {
            val pos = component.style().width!!.indexOf("%")
            val widthValueString = component.style().width!!.substring(0, pos)
            val widthValue = widthValueString.toIntOrNull() ?: 0

            params.weight = widthValue / 100f
            params.width = 0
        } else {
            params.width = container.computeWidth(
                width = component.style().width
            )
            params.weight = 0f
        }

        // Setting the params again makes the wrapper lay out with the new width and weight.
        container.layoutParams = params
    }
}
