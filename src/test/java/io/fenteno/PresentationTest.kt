/*
 * Tests presentations as a host app sees them. A placement view from Fenteno.presentationView is
 * placed in a plain activity, laid out, and checked for sizes, clicks, callbacks and the display
 * and dismiss counts it writes to user data. A stack test builds components directly, and a
 * markdown test checks the spans MarkdownHelper adds. Each test begins with a fresh process, a
 * started SDK and no pending started activities.
 */
package io.fenteno

import android.app.Activity
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import io.fenteno.common.MarkdownHelper
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.CloseSource
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Stack
import io.fenteno.views.presentation.models.Style
import io.fenteno.views.getComponentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Returns the view and then all its descendants, depth first, with each parent before its
 * children.
 */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

@RunWith(RobolectricTestRunner::class)
class PresentationTest {

    @Before
    fun setUp() {
        newProcess(clearFiles = true)
        startSdk()
        startedActivities()
    }

    // Runs the main looper twice, so work posted during the first pass, such as layout, gets its
    // own time to run.
    private fun show(view: View): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(view)
        idleMain()
        idleMain()
        return activity
    }

    @Test
    fun placementIsShownLaidOutTappedAndClosed() {
        var loaded: Boolean? = null
        var closed = false
        val properties = PLYPresentationProperties(placementId = "onboarding", onLoaded = { loaded = it }, onClose = { closed = true }, backgroundColor = "#FAFAFA")
        val view = onMain { Fenteno.presentationView(app, properties) }!!
        show(view)
        // onLoaded receives true, and the string "#FAFAFA" becomes the fully opaque color
        // 0xFFFAFAFA.
        assertEquals(true, loaded)
        assertEquals(0xFFFAFAFA.toInt(), (view.background as android.graphics.drawable.ColorDrawable).color)

        val root = view.getChildAt(0) as ViewGroup
        val (hstack, image, separator) = (0 until 3).map { root.getChildAt(it) }
        assertEquals(60, hstack.height)
        assertEquals(120, image.height)
        assertEquals(68, image.top)
        assertEquals(1, separator.height)
        assertEquals(root.width - 32, (separator as ViewGroup).getChildAt(0).width)
        val row = ((hstack as ViewGroup).getChildAt(0) as ViewGroup)
        val widths = (0 until row.childCount).map { row.getChildAt(it).width }
        // The row's three children share its full width: 60 and 2 wide, with the third taking the
        // rest, root.width - 62.
        assertEquals(listOf(60, 2, root.width - 62), widths)

        // The image carrying a navigate action opens its URL.
        view.descendants().filterIsInstance<ImageView>().single { it.hasOnClickListeners() }.performClick()
        waitUntil { startedActivities().any { it.action == Intent.ACTION_VIEW && it.dataString == "https://example.com/terms" } }

        // The display is recorded for both the screen and the placement, together with the
        // audience and A/B variant the placement was shown under.
        val data = PLYUserDataStorage.getUserData()
        assertEquals(1, data.screens.getValue("prs_welcome").displayCount)
        val placement = data.placements.getValue("plc_onboarding")
        assertEquals(listOf("aud_all"), placement.audiences)
        assertEquals("abv_a", placement.abTests.single().internalVariantId)

        // The single Button closes the view: onClose runs, the close source is the SDK, and the
        // screen and the placement each count one dismiss.
        view.descendants().filterIsInstance<Button>().single().performClick()
        assertTrue(closed)
        assertTrue(PLYPresentationViewController.closeSource is CloseSource.SDK)
        assertEquals(1, PLYUserDataStorage.getScreenEntity("prs_welcome")!!.dismissCount)
        assertEquals(1, PLYUserDataStorage.getUserData().placements.getValue("plc_onboarding").dismissCount)
        // The file is polled because the write can finish after the in-memory counts have changed.
        waitUntil { java.io.File(userDataFolder(), "user_data.json").readText().contains("\"dismissCount\":1") }

        // Shown again, the placement keeps one entry per screen and audience.
        show(onMain { Fenteno.presentationView(app, PLYPresentationProperties(placementId = "onboarding")) }!!)
        val again = PLYUserDataStorage.getUserData().placements.getValue("plc_onboarding")
        // displayCount rises to 2, while screens and audiences each keep a single entry.
        assertEquals(2, again.displayCount)
        assertEquals(listOf("prs_welcome") to listOf("aud_all"), again.screens to again.audiences)
    }

    @Test
    fun unknownPlacementGivesNoView() {
        var loaded: Boolean? = null
        val view = onMain { Fenteno.presentationView(app, PLYPresentationProperties(placementId = "nowhere", onLoaded = { loaded = it }, onClose = {})) }
        // An unknown placement gives a null view and onLoaded(false).
        assertNull(view)
        assertEquals(false, loaded)
    }

    @Test
    fun stackLayoutRules() {
        // Children in order: a 100-high image capped at half the stack's width, an image 4 times
        // as wide as it is high, one that fills the space left over, and a 40-high row.
        val root = Stack(
            children = listOf(
                Image(style = Style(height = "100", maxWidth = "50%")),
                Image(style = Style(proportion = 4.0)),
                Image(expandToFill = true),
                Stack(axis = "horizontal", style = Style(height = "40"), children = listOf(Image(style = Style(proportion = 0.5))))
            )
        )
        val holder = android.widget.FrameLayout(app)
        val stack = holder.getComponentView(root)!!.getComponentView()
        holder.addView(stack)
        show(holder)
        idleMain()

        val (capped, proportional, expanded, row) = (0 until 4).map { (stack as ViewGroup).getChildAt(it) }
        assertEquals(stack.width / 2, capped.width)
        assertEquals(stack.width / 4, proportional.height)
        // The expanded child takes the height the others leave: stack.height minus 100, minus
        // width / 4, minus 40. For a stack 400 wide, that is stack.height - 240.
        assertEquals(stack.height - 100 - stack.width / 4 - 40, expanded.height)
        // In a row, proportion gives the width from the row's height.
        assertEquals(80, ((row as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).width)
    }

    @Test
    fun markdownFormatsAndLinks() {
        // Bold, italic, strikethrough and a link are parsed, and the backslash-escaped asterisks
        // stay as plain text.
        val text = SpannableStringBuilder("**bold** *it* ~~old~~ [site](https://example.com/a) \\*kept\\*")
        val view = TextView(app)
        MarkdownHelper.parse(text, view)

        // The markup characters are removed, so each span covers only its words.
        assertEquals("bold it old site *kept*", text.toString())
        fun <T> spanned(type: Class<T>) = text.getSpans(0, text.length, type).map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
        assertEquals(listOf("bold", "it"), spanned(StyleSpan::class.java))
        assertEquals(listOf("old"), spanned(StrikethroughSpan::class.java))
        assertEquals(listOf("site"), spanned(ClickableSpan::class.java))

        // Clicking the link span opens its URL with ACTION_VIEW.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(view)
        waitUntil { startedActivities().any { it.action == Intent.ACTION_VIEW && it.dataString == "https://example.com/a" } }
    }
}
