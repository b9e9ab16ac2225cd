/*
 * Shared helpers for Robolectric tests: drive the main looper until a condition holds, start
 * Picasso's provider, find a dialog by its text, get a face issued by the backend stub, and put a
 * scriptable HTTP front before the stub. waitFor is the common wait; issuedFace uses it to let the
 * upload finish. startBackendBehind lets a test answer chosen requests itself while all others
 * reach the stub unchanged.
 */
package video.reface.apr

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import backend.BackendServer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.squareup.picasso.PicassoProvider
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import video.reface.apr.data.Face
import video.reface.apr.reface.Reface

/** Runs the main looper (and its frames) until [condition] holds, as background work posts to it. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Twenty seconds of real time, checked before each round; check throws IllegalStateException
    // naming what was awaited.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Each round advances the looper clock by 20 ms and sleeps 10 ms of real time, so other
        // threads get to post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/**
 * Runs only the tasks that are due now, without moving the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The host starts no manifest providers, and Picasso takes its context from its own. */
fun startPicasso() {
    // The authority is the app package plus Picasso's provider suffix.
    Robolectric.setupContentProvider(PicassoProvider::class.java, "video.reface.apr.com.squareup.picasso")
}

/**
 * Collects the text of every TextView under view, depth first. Buttons are TextViews, so their
 * labels count; other leaves add nothing.
 */
private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> view.children.flatMap { texts(it).asSequence() }.toList()
    else -> emptyList()
}

/** The dialog on screen, if it shows [text]. */
fun dialogShowing(text: String): Dialog? = ShadowDialog.getLatestDialog()
    ?.takeIf { it.isShowing && text in texts(it.window!!.decorView) }

/**
 * A face that the running backend issued: a photo uploaded and found by addimage through [reface],
 * not yet saved. The photo is a real JPEG only in the NATIVE graphics mode.
 */
fun issuedFace(reface: Reface): Face {
    // The upload runs off the main thread, so waitFor drives the looper until a value or an error
    // arrives.
    val added = reface.addImage(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)).test()
    waitFor("the backend's face") { added.valueCount() + added.errorCount() > 0 }
    // Requires exactly one value with exactly one face; anything else throws.
    val face = added.assertNoErrors().values().single().faces.values.single()
    // Only the ids come from the backend; the url and the last field are fixed.
    return Face(face.id, face.face_versions, face.parrent_id, "http://localhost:8787/media/clip.gif", 1L)
}

/**
 * The backend on 8788 behind a pass-through on 8787, where [answer] may answer a request itself
 * (status and body) instead of the backend. Returns what stops both.
 */
fun startBackendBehind(answer: (HttpExchange) -> Pair<Int, ByteArray>?): () -> Unit {
    // The stub moves to 8788 so the front can take 8787, the port the client calls.
    val backend = BackendServer().apply { start(8788) }
    val front = HttpServer.create(InetSocketAddress(8787), 0).apply {
        createContext("/") { ex ->
            val (code, body) = answer(ex) ?: run {
                val c = URL("http://localhost:8788${ex.requestURI}").openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                // Host and Content-length are dropped so that the connection sets its own for port
                // 8788 and the forwarded body. A header with several values is joined with commas.
                ex.requestHeaders.filterKeys { it != null && it != "Host" && it != "Content-length" }
                    .forEach { (k, v) -> c.setRequestProperty(k, v.joinToString(",")) }
                val input = ex.requestBody.readBytes()
                // doOutput is set, giving the request a body, only when the client sent bytes.
                if (input.isNotEmpty()) c.apply { doOutput = true }.outputStream.use { it.write(input) }
                // Error statuses are read from errorStream, because inputStream throws for them; a
                // missing stream becomes an empty body.
                c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0))
            }
            // The exact length goes into the headers before the body is written.
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    // The front stops at once with delay 0, then the stub.
    return { front.stop(0); backend.stop() }
}
