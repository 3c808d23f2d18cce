/*
 * Serializable option with optional id and value, null when absent.
 */
package io.fenteno.models

import kotlinx.serialization.Serializable

@Serializable
data class SelectOption(
    val id: String? = null,
    val value: String? = null
)
