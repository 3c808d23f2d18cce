/*
 * Every field has a default, so an empty JSON object decodes to a null id, min 1 and no options.
 */
package io.fenteno.views.presentation.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class SelectOption(
    val id: String? = null,
    val min: Int = 1,
    val options: List<String> = emptyList(),
    val default: Boolean = false
): Parcelable
