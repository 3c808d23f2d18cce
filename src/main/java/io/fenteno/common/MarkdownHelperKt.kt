@file:JvmName("MarkdownHelperKt")

package io.fenteno.common

import android.graphics.Color
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import io.fenteno.ext.ActionType
import io.fenteno.views.presentation.models.Action
import kotlinx.coroutines.launch

/**
 * Does nothing when text or url is null, e.g. when a link pattern group did not take part in the
 * match.
 */
fun Spannable.setLinkSpan(text: String?, url: String?, start: Int, end: Int) {
    if (text != null && url != null) {
        this.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Runs in a coroutine so the navigate action can suspend without blocking the
                // click handler.
                fentenoScope.launch {
                    val action = Action(ActionType.navigate,
                        url = url,
                    )

                    action.start()
                }

            }

            override fun updateDrawState(ds: TextPaint) {
                // Fully transparent link and background colours keep the text colour, so the
                // UnderlineSpan below is the only visible mark of a link.
                ds.linkColor = Color.parseColor("#00FFFFFF")
                ds.bgColor = Color.parseColor("#00FFFFFF")
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun Char.isMarkdownChar(): Boolean = this == '*' || this == '_' || this == '~'
