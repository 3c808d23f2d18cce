package io.fenteno.views.presentation

import io.fenteno.ext.PLYEventProperties
import io.fenteno.views.presentation.models.CloseSource

/**
 * Process-wide: each presentation overwrites the values left by the previous one.
 */
internal object PLYPresentationViewController {
    /**
     * Who closed the presentation last: the SDK (a close action) or the system.
     */
    var closeSource: CloseSource? = null

    /**
     * The ids of the presentation shown last, reported when it is closed.
     */
    var displayedProperties: PLYEventProperties? = null
}
