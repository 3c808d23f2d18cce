@file:JvmName("PLYDynamicOfferingKt")

package io.fenteno.storage.userData

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Sorting gives the same string for any input order; the default Json leaves out a null offerId.
 */
internal fun List<PLYDynamicOffering>.toMinifiedJson(): String {
    // Sort elements by reference
    val sortedList = this.sortedBy { it.reference }

    // Serialize the list using the default Json instance
    return Json.encodeToString(ListSerializer(PLYDynamicOffering.serializer()), sortedList)
}
