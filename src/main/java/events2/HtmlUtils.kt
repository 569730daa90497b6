/*
 * Sets HTML text on a TextView, in compact mode on Android N and later and with the older
 * one-argument parse before that.
 */
package events2

import android.os.Build
import android.text.Html
import android.widget.TextView

fun TextView.setHtmlText(text: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        this.text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
    } else {
        @Suppress("DEPRECATION")
        this.text = Html.fromHtml(text)
    }
}
