package io.fenteno.ext

import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType

/**
 * Both methods have empty default bodies, so an implementation overrides only the events it needs.
 */
interface UserAttributeListener {
    /**
     * Called when a user attribute is set
     * @param key the key of the user attribute
     * @param type the type of the user attribute
     * @param value the value of the user attribute
     * @param source the source of the user attribute
     */
    fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any, source: PLYUserAttributeSource) {}

    /**
     * Called when a user attribute is removed
     * @param key the key of the user attribute
     * @param source the source of the user attribute
     */
    fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource) {}
}
