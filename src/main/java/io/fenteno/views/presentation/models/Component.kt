/*
 * Describes a presentation's component tree as a sealed hierarchy. kotlinx.serialization decodes
 * it by its "type" key into Stack, Image or Separator, and Parcelize lets it travel in intents.
 * style() gives an all-null Style when none is set. hasWidth and hasHeight tell whether a size was
 * given at all, and actions collects every action in a subtree.
 */
package io.fenteno.views.presentation.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A node of a presentation's component tree, told apart in JSON by its "type".
 */
@Serializable
sealed class Component : Parcelable {
    abstract val style: Style?
    abstract val action: Action?
    abstract val expandToFill: Boolean?

    fun style(): Style = style ?: Style()

    /**
     * Checks the raw style, so both a missing style and a style without a width give false.
     */
    fun hasWidth(): Boolean = style?.width != null

    fun hasHeight(): Boolean = style?.height != null
}

/**
 * Sizes are in dp, or a percentage such as "50%"; margins in dp. proportion sets one side from
 * the other.
 */
@Parcelize
@Serializable
data class Style(
    @SerialName("h_align")
    val hAlign: String? = null,
    @SerialName("v_align")
    val vAlign: String? = null,
    @SerialName("margin_top")
    val marginTop: Float? = null,
    @SerialName("margin_bottom")
    val marginBottom: Float? = null,
    @SerialName("margin_left")
    val marginLeft: Float? = null,
    @SerialName("margin_right")
    val marginRight: Float? = null,
    val width: String? = null,
    val height: String? = null,
    val proportion: Double? = null,
    @SerialName("min_width")
    val minWidth: String? = null,
    @SerialName("max_width")
    val maxWidth: String? = null,
    @SerialName("min_height")
    val minHeight: String? = null,
    @SerialName("max_height")
    val maxHeight: String? = null
) : Parcelable

/**
 * axis is "vertical" or "horizontal"; state is passed on to every child.
 */
@Parcelize
@Serializable
@SerialName("stack")
data class Stack(
    val axis: String = "vertical",
    val state: String? = null,
    @SerialName("components")
    private val children: List<Component> = emptyList(),
    override val style: Style? = null,
    override val action: Action? = null,
    @SerialName("expand_to_fill")
    override val expandToFill: Boolean? = null
) : Component() {
    /**
     * Exposes the private children list, which is named components in JSON.
     */
    fun components(): List<Component> = children
}

/**
 * When url is null, ImageComponentView loads nothing.
 */
@Parcelize
@Serializable
@SerialName("image")
data class Image(
    val url: String? = null,
    override val style: Style? = null,
    override val action: Action? = null,
    @SerialName("expand_to_fill")
    override val expandToFill: Boolean? = null
) : Component()

/**
 * The colour defaults to #CCCCCC when JSON omits it, and SeparatorComponentView parses it with
 * Color.parseColor.
 */
@Parcelize
@Serializable
@SerialName("separator")
data class Separator(
    val color: String = "#CCCCCC",
    override val style: Style? = null,
    override val action: Action? = null,
    @SerialName("expand_to_fill")
    override val expandToFill: Boolean? = null
) : Component()

/**
 * Depth-first, parent first: a Stack with action A whose children carry B and C gives [A, B, C].
 * Only Stack nodes are descended into.
 */
internal fun Component.actions(): List<Action> =
    listOfNotNull(action) + ((this as? Stack)?.components()?.flatMap { it.actions() } ?: emptyList())
