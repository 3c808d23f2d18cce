/*
 * Serializable model of a selection whose defaults let decoded JSON omit any field, with type
 * falling back to UNIQUE and snake_case keys mapped to properties.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent options, default, userAttribute and maxSelectable decode as null, so readers must
 * null-check them.
 */
@Serializable
internal data class Select(
    val id: String? = null,
    val type: SelectType = SelectType.UNIQUE,
    val options: List<SelectOption>? = null,
    @SerialName("default") val default: List<String>? = null,
    @SerialName("user_attribute") val userAttribute: UserAttribute? = null,
    @SerialName("max_selectable") val maxSelectable: Int? = null,
    @SerialName("validate_on_selection") val validateOnSelection: Boolean = false,
)
