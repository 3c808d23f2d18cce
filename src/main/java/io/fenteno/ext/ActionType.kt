/*
 * Kinds of action a presentation component can trigger, serialized by entry name.
 */
package io.fenteno.ext

import kotlinx.serialization.Serializable

@Suppress("EnumEntryName")
@Serializable
enum class ActionType {
    navigate,
    close,
    close_all,
    next_step,
    open_placement,
    open_presentation
}
