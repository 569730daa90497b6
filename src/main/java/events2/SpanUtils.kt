/*
 * Makes part of a TextView's text clickable and coloured, and sets a view's top margin.
 * setHighlightText is an orange, non-underlined shortcut to setClickableHighlight, which spans the
 * current text and installs LinkMovementMethod so taps reach the span.
 */
@file:JvmName("SpanUtils")

package events2

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import me.solledor.android.R

fun TextView.setHighlightText(highlightText: String, action: (() -> Unit)?) {
    setClickableHighlight(
        highlightText,
        false,
        ContextCompat.getColor(context, R.color.orange),
        action
    )
}

fun TextView.setClickableHighlight(
    str: String,
    underline: Boolean,
    color: Int?,
    action: (() -> Unit)?
) {

    // Built from the text already set, so the target string has to be present before this is
    // called; any existing spans are kept.
    val spannableString = SpannableString(this.text)

    // When color is null, the span keeps the view's current text colour.
    val _color: Int = color ?: currentTextColor

    val clickableSpan = object : ClickableSpan() {
        override fun onClick(textView: View) {
            action?.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = underline
            ds.color = _color
        }
    }

    // Only the first occurrence is spanned, and the text is left untouched if str is absent. For
    // example, text "Read terms" with str "terms" gives start 5 and end 10.
    val spanStart = spannableString.indexOf(str)
    if (spanStart < 0) return
    val spanEnd = spanStart + str.length


    spannableString.setSpan(
        clickableSpan,
        spanStart,
        spanEnd,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    this.text = spannableString
    movementMethod = LinkMovementMethod.getInstance()
    // A transparent highlight hides the background flash on tap.
    this.highlightColor = Color.TRANSPARENT
}



/**
 * Does nothing when the layout params have no margins; marginTop is in pixels, and reassigning
 * layoutParams requests a new layout.
 */
fun View.setViewMarginTop(marginTop: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(
        params.leftMargin,
        marginTop,
        params.rightMargin,
        params.bottomMargin
    )
    layoutParams = params
}
