package io.fenteno.views

import android.content.res.Resources
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.fragment.app.FragmentTransaction
import io.fenteno.views.presentation.containers.HStackView
import io.fenteno.views.presentation.containers.VStackView
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.PLYTransitionType
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.views.ImageComponentView
import io.fenteno.views.presentation.views.SeparatorComponentView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * A new formatter is made on each call because SimpleDateFormat is not thread-safe. Locale.US
 * keeps the digits ASCII on any device.
 */
private fun isoFormat(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * UTC with milliseconds, e.g. 2026-01-31T09:30:00.000Z.
 */
fun Date.toISO8601(): String = isoFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(this)

/**
 * Reads a UTC ISO 8601 date with or without milliseconds; throws ParseException otherwise.
 */
fun String.toDate(): Date = try {
    // A date without milliseconds, e.g. 2026-01-31T09:30:00Z, fails here and falls through to the
    // second pattern.
    isoFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(this)!!
} catch (e: ParseException) {
    // A ParseException from this second attempt reaches the caller.
    isoFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(this)!!
}

fun getCurrentDate(): String = Date().toISO8601()

/**
 * Density-independent pixels to pixels.
 */
fun Float.px(): Float = this * Resources.getSystem().displayMetrics.density

/**
 * Follows the default locale, not the layout direction of any view.
 */
fun isRightToLeft(): Boolean =
    TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

/**
 * "50%" is that share of total, a plain number is in dp; null or unreadable gives 0.
 */
fun View.getProperDimensions(value: String?, total: Int): Int {
    // Surrounding spaces are ignored, e.g. " 50% " reads as 50%.
    val dimension = value?.trim() ?: return 0
    return if (dimension.endsWith("%")) {
        // E.g. "50%" of a 1080 px total is 540 px, and "abc%" gives 0.
        dimension.dropLast(1).toFloatOrNull()?.let { (total * it / 100).roundToInt() } ?: 0
    } else {
        // A plain number is in dp: "16" at density 2.0 gives 32 px.
        dimension.dpToPx() ?: 0
    }
}

/**
 * A width in dp, or fillWidth when none is given or it is not a plain number (e.g. a percentage).
 */
fun View.computeWidth(width: String?, fillWidth: Int = WRAP_CONTENT): Int =
    width?.dpToPx() ?: fillWidth

/**
 * As with computeWidth, a percentage height falls back to fillHeight.
 */
fun View.computeHeight(height: String?, fillHeight: Int = WRAP_CONTENT): Int =
    height?.dpToPx() ?: fillHeight

/**
 * A plain number of dp in pixels; null for anything else.
 */
private fun String.dpToPx(): Int? = trim().toFloatOrNull()?.px()?.roundToInt()

/**
 * Builds and sets up the view of a component, to be added to this group.
 */
fun ViewGroup.getComponentView(component: Component): FentenoView<out Component>? {
    // Exhaustive over the sealed Component, so a new subtype has to be added here. Any axis other
    // than "horizontal" gives a vertical stack.
    val view = when (component) {
        is Stack -> if (component.axis == "horizontal") HStackView(context, component) else VStackView(context, component)
        is Image -> ImageComponentView(context, component)
        is Separator -> SeparatorComponentView(context, component)
    }
    // Runs before the caller adds the view, so this group is not yet the view's parent.
    view.setup(this)
    return view
}

/**
 * Push slides, the sheet and pop-in types fade; full screen has no animation.
 */
fun FragmentTransaction.setTransitionAnimation(type: PLYTransitionType?): FragmentTransaction = when (type) {
    // The same pair serves popping the back stack, so going back also slides.
    PLYTransitionType.PUSH -> setCustomAnimations(
        android.R.anim.slide_in_left, android.R.anim.slide_out_right,
        android.R.anim.slide_in_left, android.R.anim.slide_out_right
    )
    PLYTransitionType.MODAL, PLYTransitionType.DRAWER, PLYTransitionType.POPIN -> setCustomAnimations(
        android.R.anim.fade_in, android.R.anim.fade_out,
        android.R.anim.fade_in, android.R.anim.fade_out
    )
    else -> this
}
