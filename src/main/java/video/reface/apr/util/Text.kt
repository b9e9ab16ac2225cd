/*
 * Text helpers: a link handler that survives a missing app, link spans redrawn without underline,
 * and lenient JSON parsing.
 */
package video.reface.apr.util

import android.content.ActivityNotFoundException
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import org.json.JSONException
import org.json.JSONObject

/**
 * Opens links like LinkMovementMethod, but a link that no app can open is logged instead of
 * crashing the screen.
 */
class SafeLinkMovementMethod : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean =
        try {
            super.onTouchEvent(widget, buffer, event)
        } catch (e: ActivityNotFoundException) {
            // Logged under the class name as tag; returning true reports the touch as handled.
            sentryError("cannot open link", e)
            true
        }
}

/**
 * Keeps the text's links but draws them without underline.
 */
fun TextView.removeUnderlines() {
    // A copy is made because the TextView's text may not be spannable; the copy is set back at the
    // end.
    val spannable = SpannableString(text)
    spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)
        spannable.removeSpan(span)
        // Each URLSpan is replaced at the same range by a subclass with the same url, so tapping
        // the link still opens it.
        spannable.setSpan(object : URLSpan(span.url) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, start, end, 0)
    }
    text = spannable
}

/**
 * Returns null instead of throwing for text that is not a JSON object, a JSON array included.
 */
fun String.toJSONObjectOrNull(): JSONObject? = try {
    JSONObject(this)
} catch (e: JSONException) {
    null
}
