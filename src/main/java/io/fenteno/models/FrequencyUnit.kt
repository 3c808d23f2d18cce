/*
 * How a campaign's frequency cap is counted: elapsed seconds or app sessions.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FrequencyUnit {
    @SerialName("seconds")
    SECONDS,
    @SerialName("app_sessions")
    APP_SESSIONS
}
