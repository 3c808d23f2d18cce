/*
 * Defines a compact offering record with one-letter JSON keys, and encodes lists of them in an
 * order fixed by reference.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
@SerialName("offerings")
data class PLYDynamicOffering(
    @SerialName("o")
    val offerId: String? = null,
    @SerialName("p")
    val planId: String,
    @SerialName("r")
    val reference: String
)

/**
 * Sorting makes the output independent of input order. A null offerId is left out, because the
 * default Json does not encode default values.
 */
internal fun List<PLYDynamicOffering>.toMinifiedJson(): String {
    // Sort elements by reference
    val sortedList = this.sortedBy { it.reference }

    // Serialize the list using the default Json instance
    return Json.encodeToString(ListSerializer(PLYDynamicOffering.serializer()), sortedList)
}
