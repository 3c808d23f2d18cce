/*
 * Wraps the internal presentation together with the properties it was requested for, and exposes
 * its id, flow and display mode by delegation. Being Parcelable, it can travel in an Intent, and
 * buildView creates a PLYPresentationView bound to it.
 */
package io.fenteno.ext

import android.content.Context
import android.os.Parcelable
import io.fenteno.models.Flow
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.actions
import kotlinx.parcelize.Parcelize

/**
 * A presentation fetched for the given properties, ready to be shown.
 */
@Parcelize
data class PLYPresentation(
    internal val presentation: PLYInternalPresentation,
    val properties: PLYPresentationProperties = PLYPresentationProperties()
) : Parcelable {
    val id: String
        get() = presentation.id
    val flow: Flow?
        get() = presentation.flow
    val displayMode: PLYTransition?
        get() = presentation.displayMode

    /**
     * Every action of the component tree, depth first.
     */
    val actions: List<Action>
        get() = presentation.content?.actions() ?: emptyList()

    /**
     * Omitting properties binds this presentation's own; passing null explicitly binds empty
     * properties instead.
     */
    fun buildView(context: Context, properties: PLYPresentationProperties? = this.properties): PLYPresentationView =
        PLYPresentationView(context).apply { bind(this@PLYPresentation, properties ?: PLYPresentationProperties()) }
}
