/*
 * Shows a text for 2.5 seconds. Calling show again replaces the text and restarts the timer,
 * because the pending hide is removed before a new one is posted.
 */
package video.reface.apr.swap

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A bar that shows a short message for a moment, then hides again.
 */
class NotificationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private val hide = Runnable { visibility = GONE }

    fun show(text: String) {
        this.text = text
        visibility = VISIBLE
        removeCallbacks(hide)
        postDelayed(hide, SHOW_MILLIS)
    }

    companion object {
        private const val SHOW_MILLIS = 2500L
    }
}
