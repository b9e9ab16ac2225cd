package video.reface.apr.home

import android.content.DialogInterface
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import video.reface.apr.R
import video.reface.apr.waitFor

/** J5's failure path: the app starts with no backend, so the first home load fails. */
@RunWith(RobolectricTestRunner::class)
class HomeRetryTest {

    private val server = BackendServer()

    @After
    fun stopBackend() = server.stop()

    @Test
    fun failedLoadKeepsTheSkeletonAndRetryLoadsAgain() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor("the retry dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val switcher = home.findViewById<ViewSwitcher>(R.id.homeSwitcher)
        assertEquals(0, switcher.displayedChild)

        server.start(8787)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the feed") { switcher.displayedChild == 1 }
        val modules = home.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.moduleRecycler)
        assertEquals(4, modules.adapter!!.itemCount)
    }
}
