/*
 * Turns inline markdown in a SpannableStringBuilder into spans in place and strips the markup.
 * Each MarkdownType runs in enum order: each match gets a span over its captured text and its tag
 * characters are queued for deletion. Links become underlined clickable spans that launch a
 * navigate Action, and the TextView gets a LinkMovementMethod so taps reach them. Backslash
 * escapes are resolved last.
 */
package io.fenteno.common

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import io.fenteno.ext.ActionType
import io.fenteno.views.presentation.models.Action
import java.util.regex.Pattern
import kotlinx.coroutines.launch

internal object MarkdownHelper {

    /**
     * Bold runs before italic, so "**" pairs are consumed before the single-asterisk pattern sees
     * them. Escapes go last because the patterns' lookbehinds need the backslashes still present.
     */
    fun parse(spannable: SpannableStringBuilder, view: TextView) {
        MarkdownType.values().forEach { type ->
            applyMarkdownSpan(spannable, type, view)
        }

        removeEscapeCharacters(spannable)
    }

    internal fun applyMarkdownSpan(spannable: SpannableStringBuilder, markdownType: MarkdownType, view: TextView) {
        val matcher = Pattern.compile(markdownType.regex).matcher(spannable)
        // Deletions wait until the scan ends because the matcher's offsets refer to unmodified
        // text. Pairs are queued in ascending order and removed last-first, so each deletion
        // leaves earlier offsets valid.
        val spansToDelete = mutableListOf<Pair<Int, Int>>()

        while (matcher.find()) {
            val start = matcher.start(1)
            val end = matcher.end(1)

            // For "[Go](x)" at offset 0 this queues (0,1), (3,4) and (4,7), leaving "Go" with its
            // link span moved from 1..3 to 0..2.
            if (markdownType == MarkdownType.LINK) {
                val text = matcher.group(1)
                val url = matcher.group(2)

                view.movementMethod = LinkMovementMethod.getInstance()
                spannable.setLinkSpan(text, url, start, end)

                // opening bracket
                spansToDelete.add(Pair(matcher.start(), matcher.start() + 1))
                // closing bracket
                spansToDelete.add(Pair(matcher.end(1), matcher.end(1) + 1))
                // url with its parentheses
                spansToDelete.add(Pair(matcher.start(2) - 1, matcher.end(2) + 1))
            } else {
                // For "**hi**" the pairs are (0,2) and (4,6); SpannableStringBuilder shifts the
                // bold span from 2..4 to 0..2 when they are deleted.
                spansToDelete.add(Pair(matcher.start(), matcher.start() + markdownType.tagLength))
                spansToDelete.add(Pair(matcher.end() - markdownType.tagLength, matcher.end()))

                when (markdownType) {
                    MarkdownType.BOLD -> spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    MarkdownType.ITALIC -> spannable.setSpan(StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    MarkdownType.STRIKETHROUGH -> spannable.setSpan(StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    else -> {}
                }
            }
        }

        // Remove the markdown formatting characters from the spannable text
        spansToDelete.reversed().forEach { (start, end) ->
            spannable.delete(start, end)
        }
    }

    /**
     * In one pass, a doubled backslash loses its first half and the survivor is skipped so it
     * escapes nothing. A backslash before *, _ or ~ is dropped, and any other backslash stays.
     */
    internal fun removeEscapeCharacters(spannable: SpannableStringBuilder) {
        var i = 0
        while (i < spannable.length) {
            if (spannable[i] == '\\') {
                if (i + 1 < spannable.length && spannable[i + 1] == '\\') {
                    spannable.delete(i, i + 1)
                    // keep the remaining backslash as a literal character
                    i++
                } else if (i + 1 < spannable.length && spannable[i + 1].isMarkdownChar()) {
                    // i stays put because the markup character has shifted into position i and is
                    // passed over on the next iteration.
                    spannable.delete(i, i + 1)
                } else {
                    i++
                }
            } else {
                i++
            }
        }
    }
}

/**
 * Does nothing unless both link groups matched; the click and underline spans cover the same
 * range.
 */
fun Spannable.setLinkSpan(text: String?, url: String?, start: Int, end: Int) {
    if (text != null && url != null) {
        this.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // onClick only launches a coroutine in fentenoScope; the navigate Action for the
                // captured url starts there.
                fentenoScope.launch {
                    val action = Action(ActionType.navigate,
                        url = url,
                    )

                    action.start()
                }

            }

            override fun updateDrawState(ds: TextPaint) {
                // The default drawing is not called, so the text keeps its color and this span
                // adds no underline. The zero-alpha background leaves it unhighlighted, and the
                // UnderlineSpan below supplies the underline.
                ds.linkColor = Color.parseColor("#00FFFFFF")
                ds.bgColor = Color.parseColor("#00FFFFFF")
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/**
 * Lists the characters whose preceding backslash removeEscapeCharacters drops.
 */
fun Char.isMarkdownChar(): Boolean = this == '*' || this == '_' || this == '~'
