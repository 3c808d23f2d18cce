/*
 * Base for stack components whose view is a PLYStackLayout; subclasses add children through
 * addChild and may override applyDimensionsConstraints. The min and max sizes are read from the
 * component's style on each access, either as dp or as a percentage of the screen's pixel width or
 * height. setup installs a one-shot layout listener so that the constraints run once children
 * exist.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.getProperDimensions
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.views.PLYStackLayout

/**
 * A component holding others; each child sits in its own container view inside the stack.
 */
abstract class ContainerView<T : Component>(override val context: Context, override val component: T) :
    FentenoView<T>(context, component) {

    abstract override val view: PLYStackLayout

    val children = mutableListOf<FentenoView<out Component>>()

    /**
     * Percentages are taken of the whole display in pixels, not of the parent's size.
     */
    private val screenWidth: Int
        get() = context.resources.displayMetrics.widthPixels
    private val screenHeight: Int
        get() = context.resources.displayMetrics.heightPixels

    protected val componentMinWidth: Int
        get() = view.getProperDimensions(component.style().minWidth, screenWidth)
    protected val componentMaxWidth: Int
        get() = view.getProperDimensions(component.style().maxWidth, screenWidth)
    protected val componentMinHeight: Int
        get() = view.getProperDimensions(component.style().minHeight, screenHeight)
    protected val componentMaxHeight: Int
        get() = view.getProperDimensions(component.style().maxHeight, screenHeight)

    /**
     * The children's size constraints are applied once, after the first layout that has them.
     */
    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                // A layout pass before any child is added keeps the listener for the next pass.
                if (view.childCount == 0) return
                v.removeOnLayoutChangeListener(this)
                // Posted rather than run inline, so sizes are not changed while the layout pass is
                // still running.
                v.post { applyDimensionsConstraints() }
            }
        })
    }

    open fun applyDimensionsConstraints() {}

    /**
     * Adds the container holding child's view to the stack.
     */
    fun addChild(child: FentenoView<out Component>, container: View) {
        children.add(child)
        view.addView(container)
    }
}
