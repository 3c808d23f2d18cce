/*
 * Converts loosely typed values into kotlinx.serialization JSON trees by runtime type. Dates go
 * through toISO8601, and Strings, Booleans, Ints and Floats become primitives. An Instant becomes
 * its string form on API 26 and later, and lists and maps recurse into each other. Any other type,
 * such as Long or Double, is dropped rather than raising an error.
 */
package io.fenteno.common

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import android.os.Build
import io.fenteno.views.toISO8601
import java.time.Instant
import java.util.Date

/**
 * Returns null for a null or unsupported value so the caller can skip the entry; the key is
 * ignored.
 */
internal fun Map.Entry<String, Any?>.mapJsonValue(): JsonElement? {
    return when (val value = this@mapJsonValue.value) {
        is Date -> JsonPrimitive(value.toISO8601())
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value)
        is Float -> JsonPrimitive(value)
        else -> if(value is Array<*>) {
            when {
                // An array converts only when every element has the same one of these four types,
                // so arrayOf("a", 1) or any null element gives null, while an empty array gives
                // [].
                value.all { it is String } -> JsonArray(value.map { JsonPrimitive(it as String) })
                value.all { it is Int } -> JsonArray(value.map { JsonPrimitive(it as Int) })
                value.all { it is Float } -> JsonArray(value.map { JsonPrimitive(it as Float) })
                value.all { it is Boolean } -> JsonArray(value.map { JsonPrimitive(it as Boolean) })
                else -> null
            }
        } else if (value is List<*>) {
            value.toJsonElement()
        } else if (value is Map<*,*>) {
            value.toJsonElement()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant) {
            JsonPrimitive(value.toString())
        } else null
    }
}

/**
 * mapNotNull drops null and unsupported elements, so listOf(1, null, 2L) becomes [1].
 */
internal fun List<*>.toJsonElement(): JsonElement = JsonArray(mapNotNull { value ->
    when(value) {
        null -> null
        is Map<*,*> -> value.toJsonElement()
        is List<*> -> value.toJsonElement()
        is Date -> JsonPrimitive(value.toISO8601())
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value)
        is Float -> JsonPrimitive(value)
        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant) {
            JsonPrimitive(value.toString())
        } else null
    }
})

/**
 * Keeps the map's order through LinkedHashMap and skips non-String keys and null or unsupported
 * values, so {"a":1, 2:"b", "c":null} becomes {"a":1}.
 */
internal fun Map<*,*>.toJsonElement(): JsonElement =
    JsonObject(LinkedHashMap<String, JsonElement>().apply {
        this@toJsonElement.entries.forEach { (key, value) ->
            val k = key as? String ?: return@forEach
            val v = value ?: return@forEach
            when (v) {
                is Map<*,*> -> put(k, v.toJsonElement())
                is List<*> -> put(k, v.toJsonElement())
                is Date -> put(k, JsonPrimitive(v.toISO8601()))
                is String -> put(k, JsonPrimitive(v))
                is Boolean -> put(k, JsonPrimitive(v))
                is Int -> put(k, JsonPrimitive(v))
                is Float -> put(k, JsonPrimitive(v))
                else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && v is Instant) {
                    put(k, JsonPrimitive(v.toString()))
                }
            }
        }
    })
