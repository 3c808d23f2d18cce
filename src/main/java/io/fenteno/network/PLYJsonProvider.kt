/*
 * Shared lenient JSON settings: unknown keys are ignored and invalid values are coerced to
 * defaults.
 */
package io.fenteno.network

import kotlinx.serialization.json.Json

internal object PLYJsonProvider {
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }
}
