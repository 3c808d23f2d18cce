package io.fenteno.models

import kotlinx.serialization.SerialName

/**
 * Units for exposure windows; only seconds exists, serialized as "seconds".
 */
enum class ExposureUnit(val value: String) {
    @SerialName("seconds")
    SECONDS("seconds")
}
