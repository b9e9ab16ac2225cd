package video.reface.apr.faces

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [condition] holds, as background work (uploads, db) posts to it. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The host starts no manifest providers, and Picasso takes its context from its own. */
fun startPicasso() {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "video.reface.apr.com.squareup.picasso")
}

private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> view.children.flatMap { texts(it).asSequence() }.toList()
    else -> emptyList()
}

/** The dialog on screen, if it shows [text]. */
fun dialogShowing(text: String): Dialog? = ShadowDialog.getLatestDialog()
    ?.takeIf { it.isShowing && text in texts(it.window!!.decorView) }
