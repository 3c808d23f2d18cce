/*
 * Store environment, read and written as lowercase "production" or "sandbox".
 */
package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PLYEnvironment {
    @SerialName("production")
    PRODUCTION,
    @SerialName("sandbox")
    SANDBOX
}
