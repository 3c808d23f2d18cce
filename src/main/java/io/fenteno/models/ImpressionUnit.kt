/*
 * Impression caps count displays, the only unit, serialized as "displays".
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ImpressionUnit {
    @SerialName("displays")
    DISPLAYS
}
