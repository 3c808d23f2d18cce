/*
 * Holds a user attribute value of one of ten kinds in a sealed, serializable hierarchy. Each
 * subclass stores its data in a serializable form, with strings for dates and instants and lists
 * for arrays. type() maps the subclass to its PLYUserAttributeType, and value() turns the stored
 * form into the object callers use.
 */
package io.fenteno.storage.userData

import android.os.Build
import io.fenteno.views.toDate
import java.time.Instant
import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
sealed class PLYUserAttributeValue {

    /**
     * No else branch is needed because the sealed class lists every subclass, so a new subclass
     * fails to compile until it is mapped here.
     */
    fun type(): PLYUserAttributeType {
        return when (this) {
            is StringValue -> PLYUserAttributeType.STRING
            is BooleanValue -> PLYUserAttributeType.BOOLEAN
            is IntValue -> PLYUserAttributeType.INT
            is FloatValue -> PLYUserAttributeType.FLOAT
            is DateValue -> PLYUserAttributeType.DATE
            is InstantValue -> PLYUserAttributeType.INSTANT
            is StringArrayValue -> PLYUserAttributeType.STRING_ARRAY
            is IntArrayValue -> PLYUserAttributeType.INT_ARRAY
            is FloatArrayValue -> PLYUserAttributeType.FLOAT_ARRAY
            is BooleanArrayValue -> PLYUserAttributeType.BOOLEAN_ARRAY
        }
    }

    /**
     * Subclasses narrow the return type, but through the base type callers get Any and must cast.
     */
    abstract fun value(): Any

    @Serializable
    data class StringValue(val value: String) : PLYUserAttributeValue() {
        override fun value(): String {
            return value
        }
    }

    @Serializable
    data class BooleanValue(val value: Boolean) : PLYUserAttributeValue() {
        override fun value(): Boolean {
            return value
        }
    }

    @Serializable
    data class IntValue(val value: Int) : PLYUserAttributeValue() {
        override fun value(): Int {
            return value
        }
    }

    @Serializable
    data class FloatValue(val value: Float) : PLYUserAttributeValue() {
        override fun value(): Float {
            return value
        }
    }

    @Serializable
    data class DateValue(val value: String) : PLYUserAttributeValue() {
        /**
         * The date is kept as a String so it serializes, and toDate converts it on each call.
         */
        override fun value(): Date {
            return value.toDate()
        }
    }

    @Serializable
    data class InstantValue(val value: String) : PLYUserAttributeValue() {
        override fun value(): Any {
            // Instant exists only from API 26 (O). Below that, or when parsing fails, the raw
            // string is returned, so callers may get an Instant or a String.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Instant.parse(value)
                } catch (e: Exception) {
                    value
                }
            } else {
                value
            }
        }
    }

    @Serializable
    data class StringArrayValue(val value: List<String>) : PLYUserAttributeValue() {
        override fun value(): Array<String> {
            // Each call copies the stored list into a new typed array.
            return value.toTypedArray()
        }
    }

    @Serializable
    data class IntArrayValue(val value: List<Int>) : PLYUserAttributeValue() {
        override fun value(): Array<Int> {
            return value.toTypedArray()
        }
    }

    @Serializable
    data class FloatArrayValue(val value: List<Float>) : PLYUserAttributeValue() {
        override fun value(): Array<Float> {
            return value.toTypedArray()
        }
    }

    @Serializable
    data class BooleanArrayValue(val value: List<Boolean>) : PLYUserAttributeValue() {
        override fun value(): Array<Boolean> {
            return value.toTypedArray()
        }
    }

}
