/*
 * Serializable enum of attribute value kinds, where each constant is written under the lowercase
 * name in its SerialName annotation rather than its Kotlin name.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PLYUserAttributeType {
    @SerialName("string")
    STRING,

    @SerialName("bool")
    BOOLEAN,

    @SerialName("int")
    INT,

    @SerialName("float")
    FLOAT,

    @SerialName("date")
    DATE,

    @SerialName("instant")
    INSTANT,

    /**
     * Array kinds use an array_ prefix followed by the element kind's name.
     */
    @SerialName("array_string")
    STRING_ARRAY,

    @SerialName("array_int")
    INT_ARRAY,

    @SerialName("array_float")
    FLOAT_ARRAY,

    @SerialName("array_bool")
    BOOLEAN_ARRAY;
}
