/*
 * Tests how the home feed recovers from a failed load. Each test builds HomeActivity while no
 * backend answers, checks that the retry dialog shows and the skeleton stays, then brings a
 * backend up inside retriedHome and presses Retry. After each test, @After stops the server and
 * calls stopFront. stopFront stops the front that startBackendBehind started, and does nothing if
 * no front was started.
 */
package video.reface.apr.home

import android.content.DialogInterface
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import video.reface.apr.R
import video.reface.apr.home.category.CategoryAdapter
import video.reface.apr.startBackendBehind
import video.reface.apr.waitFor

/** The home feed's failure paths: the backend is missing, or refuses a category page. */
@RunWith(RobolectricTestRunner::class)
class HomeRetryTest {

    private val server = BackendServer()

    private var stopFront = {}

    @After
    fun stopBackend() {
        server.stop()
        stopFront()
    }

    /** The first load fails and keeps the skeleton; [start] brings a backend up, then Retry loads the feed. */
    private fun retriedHome(start: () -> Unit): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor("the retry dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val switcher = home.findViewById<ViewSwitcher>(R.id.homeSwitcher)
        assertEquals(0, switcher.displayedChild)

        // The backend comes up only after the failure, so it is the dialog's Retry that loads the
        // feed.
        start()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the feed") { switcher.displayedChild == 1 }
        return home
    }

    @Test
    fun failedLoadKeepsTheSkeletonAndRetryLoadsAgain() {
        val modules = retriedHome { server.start(8787) }.findViewById<RecyclerView>(R.id.moduleRecycler)
        // Four modules, as in the normal feed: header, promo and two categories.
        assertEquals(4, modules.adapter!!.itemCount)
    }

    @Test
    fun categoryPageTheBackendRefusedIsAskedForAgain() {
        var refused = false
        val modules = retriedHome {
            // Only the first request for /index/101 gets a 404 with an empty body, and it sets
            // refused. Every other request gets null from the handler.
            stopFront = startBackendBehind { ex ->
                if (!refused && ex.requestURI.path.endsWith("/index/101")) 404 to ByteArray(0).also { refused = true } else null
            }
        }.findViewById<RecyclerView>(R.id.moduleRecycler)
        waitFor("the category row") { modules.findViewHolderForItemId(101L) != null }
        val row = modules.findViewHolderForItemId(101L)!!.itemView.findViewById<RecyclerView>(R.id.recycler)
        val adapter = row.adapter as CategoryAdapter
        waitFor("the refusal") { refused }
        waitFor("page 2") {
            // Each poll asks the adapter for more, so the refused page is requested again until
            // its eight gifs arrive.
            adapter.closeToEndListener.onCloseToEnd()
            adapter.gifs.size == 8 && adapter.gifs.none { it.id < 0 }
        }
    }
}
