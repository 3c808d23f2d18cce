package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserDataStorage

internal object PLYUserAttributeManager {

    /**
     * Fetches the attributes the backend holds for the user; they are set with the FENTENO source
     * once the configuration ends, over the user data loaded then.
     */
    suspend fun retrieveAttributes() {
        try {
            // Each attribute is stored with the FENTENO source; a failed request sets none and is
            // only logged.
            PLYManager.network { PLYManager.apiService.getUserAttributes() }.forEach {
                PLYUserDataStorage.setUserAttribute(it.key, it.value, PLYUserAttributeSource.FENTENO)
            }
        } catch (e: Exception) {
            PLYLogger.e("Failed to retrieve user attributes", e)
        }
    }
}
