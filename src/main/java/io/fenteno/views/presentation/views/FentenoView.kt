package io.fenteno.views.presentation.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.Component

/**
 * The view of one component; a tap on it runs the component's action in the presentation view
 * that holds it.
 */
abstract class FentenoView<T : Component>(open val context: Context, open val component: T) {
    abstract val view: View

    fun getComponentView(): View = view

    open fun setup(parent: ViewGroup) {
        // The presentation view is found at click time by walking up the parents. If none is
        // found, the tap does nothing. Without an action, no click listener is set.
        component.action?.let { action ->
            view.setOnClickListener { clicked ->
                generateSequence(clicked.parent) { it.parent }
                    .filterIsInstance<PLYPresentationView>()
                    .firstOrNull()
                    ?.runAction(action)
            }
        }
    }

    /**
     * "selected" selects the view, so its state drawables show it.
     */
    open fun updateState(state: String?) {
        view.isSelected = state == "selected"
    }
}
