package io.fenteno.views.presentation.models

import android.content.res.Configuration
import android.os.Parcelable
import io.fenteno.managers.PLYManager
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A colour for light and one for dark mode, as #RRGGBB or #AARRGGBB.
 */
@Parcelize
@Serializable
data class Colors(
    val light: String? = null,
    val dark: String? = null
) : Parcelable {
    fun color(): String? {
        // With no context the mode reads as 0, which is not night, so light is chosen.
        val uiMode = PLYManager.safeContext?.resources?.configuration?.uiMode ?: 0
        val isDark = uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Each side falls back to the other, e.g. with only light set, light is used in dark mode
        // too.
        return if (isDark) dark ?: light else light ?: dark
    }
}
