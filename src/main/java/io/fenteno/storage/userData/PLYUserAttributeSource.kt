/*
 * Serializable enum with two constants, FENTENO and CLIENT, encoded by their constant names.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

@Serializable
enum class PLYUserAttributeSource {
    FENTENO, CLIENT;
}
