package io.fenteno.managers

import java.util.UUID

/**
 * Keeps the id that tells this install's requests apart; made once and stored.
 */
internal object PLYContentIdManager {
    var contentId: String? = null
        private set

    fun retrieve() {
        // Stored as soon as it is made, so later launches reuse the first id.
        contentId = PLYManager.storage.contentId ?: UUID.randomUUID().toString().also { PLYManager.storage.contentId = it }
    }
}
