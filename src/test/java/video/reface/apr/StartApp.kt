/*
 * Launches the app in Robolectric the way the launcher would and walks its chain of start-up
 * activities. Each screen is built from its intent and set up. The main looper then runs for a
 * while so background work and posted frames can land, and the next activity that screen started
 * is taken. The walk ends when a screen starts none, and the last screen's decor view is drawn
 * into a bitmap and written as a PNG. The backend stub listens on 8787 for the whole walk and is
 * stopped even when a step throws.
 */
package video.reface.apr

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import video.reface.apr.backend.ShadowGoogleApiAvailability

/**
 * The start (README): launches the manifest's launcher activity on the Robolectric host against the
 * stand-in backend, follows the screens it opens, prints each one and saves a PNG of the last to
 * target/screenshot.png. Left out of the test run; `mvn -o test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RefaceApp::class, shadows = [ShadowGoogleApiAvailability::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = BackendServer().apply { start(8787) }
        try {
            val app = ApplicationProvider.getApplicationContext<RefaceApp>()
            // The launcher intent names the first screen; every later intent comes from a screen.
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var last: Activity? = null
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(screen, intent).setup().get()
                println("Screen: ${screen.name}")
                // 100 rounds of 20 ms of looper time plus 10 ms of real sleep, about 2 s of
                // simulated time, let other threads post their results to the main looper.
                repeat(100) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                    Thread.sleep(10)
                }
                last = activity
                // Null when the screen started nothing, which ends the loop.
                intent = shadowOf(activity).nextStartedActivity
            }
            val view = last!!.window.decorView
            // The NATIVE graphics mode makes this draw produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
