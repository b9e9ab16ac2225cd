/*
 * Starts a BackendServer on 8787 before each test and stops it afterwards. The test then opens
 * WeeklyPromoActivity from onboarding, with a server-issued face selected. The screen requests a
 * swap, writes the result to onboarding-swap.mp4 in the cache and plays it. The test waits for the
 * VideoView's URI, then checks the file against the server's clip, the visibility of the progress
 * and success views, and the footer's price.
 */
package video.reface.apr.billing

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.issuedFace
import video.reface.apr.waitFor

/** The onboarding weekly paywall, its swap from the stand-in backend and the store's price. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeeklyPromoActivityTest {

    private val app: RefaceApp = ApplicationProvider.getApplicationContext()
    private val server = BackendServer()

    @Before
    fun setUp() {
        server.start(8787)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun onboardingSwapPlaysAndTheWeeklyPriceShows() {
        app.prefs.selectedFaceId = issuedFace(app.reface).id
        val intent = Intent(app, WeeklyPromoActivity::class.java).putExtra("previous_screen", "onboarding")
        val activity = Robolectric.buildActivity(WeeklyPromoActivity::class.java, intent).setup().get()

        val video = activity.findViewById<VideoView>(R.id.videoView)
        // The video URI is set only once the swap result has been written, so polling it waits out
        // the network.
        waitFor("the swap") { shadowOf(video).videoURIString != null }
        val result = File(app.cacheDir, "onboarding-swap.mp4")
        assertEquals(Uri.fromFile(result).toString(), shadowOf(video).videoURIString)
        // Byte-for-byte equality shows the whole response body reached the file. The source path
        // is relative to the test's working directory.
        assertArrayEquals(File("stubs/backend/data/media/clip.mp4").readBytes(), result.readBytes())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressElements).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.successElements).visibility)
        // The $2.99 weekly price comes from the store's product details, not from a fixed string.
        assertEquals("Then $2.99 per week. Cancel anytime.", activity.findViewById<TextView>(R.id.footer).text.toString())
    }
}
