/*
 * Draws a Separator as a plain View filled with its colour, which is parsed at construction, so an
 * unreadable colour throws then. setup gives the view FrameLayout params in which each side takes
 * its dp size from the style, or fills the parent when the size is missing or a percentage.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.presentation.models.Separator

/**
 * A line of the separator's colour; its style gives the thickness, the other side fills.
 */
internal class SeparatorComponentView(context: Context, component: Separator) : FentenoView<Separator>(context, component) {
    override val view = View(context).apply {
        setBackgroundColor(Color.parseColor(component.color))
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        view.layoutParams = FrameLayout.LayoutParams(
            view.computeWidth(width = component.style().width, fillWidth = MATCH_PARENT),
            view.computeHeight(height = component.style().height, fillHeight = MATCH_PARENT)
        )
    }
}
