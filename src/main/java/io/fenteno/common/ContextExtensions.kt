package io.fenteno.common

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * "TV" on a television, "tablet" from a 600dp smallest width, "phone" otherwise.
 */
internal fun getDeviceType(context: Context): String {
    // A missing service gives null and falls through to the width check.
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return when {
        // Checked first, so a wide television is not reported as a tablet.
        uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> "TV"
        context.resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"
        else -> "phone"
    }
}

internal fun Context.plyString(id: Int): String = getString(id)
