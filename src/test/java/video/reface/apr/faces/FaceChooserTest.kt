/*
 * Opens FaceChooserDialog inside a minimal Host activity and checks where a chosen face goes. open
 * saves two faces: current with a real image for v1, and old with a missing file for v0. It then
 * shows the dialog with arguments the test builds and waits for the row tagged with old's id. A
 * choice always updates prefs.selectedFaceId. With callback_id it reaches the listener registered
 * under that id; otherwise it reaches the Host. Adding a face goes through NewImageActivity's
 * result.
 */
package video.reface.apr.faces

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.data.Face
import video.reface.apr.facechooser.FaceChooserDialog
import video.reface.apr.facechooser.FaceChooserFragment
import video.reface.apr.newimage.NewImageActivity
import video.reface.apr.idle
import video.reface.apr.startPicasso
import video.reface.apr.util.CallbackRegistry
import video.reface.apr.util.HasCallbackRegistry
import video.reface.apr.waitFor

/** Choosing a face in FaceChooserDialog, as the swap and promo screens open it. */
@RunWith(RobolectricTestRunner::class)
class FaceChooserTest {

    /** A screen that opens the chooser, like SwapPrepareActivity (listener) or HomeActivity (registry). */
    class Host : AppCompatActivity(), FaceChooserFragment.Listener, HasCallbackRegistry {
        /**
         * The registry the dialog looks callback ids up in.
         */
        override val callbackRegistry = CallbackRegistry()
        /**
         * Records each delivered id in order, so a test can check it arrived once and only here.
         */
        val chosen = mutableListOf<String>()
        override fun onFaceChosen(faceId: String) {
            chosen += faceId
        }
    }

    private val app: RefaceApp = ApplicationProvider.getApplicationContext()
    /** Its image saved as a new face's crop is. */
    private val current by lazy {
        val image = app.faceStorage.add("face-v1", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        Face("face-v1", listOf("v1"), "", image.toString(), 2L)
    }
    /**
     * Its image URI names no existing file; only current's image is waited on.
     */
    private val old = Face("face-v0", listOf("v0"), "", "file:///nowhere/0.jpg", 1L)

    @Before
    fun setUp() = startPicasso()

    /**
     * args receives the host so a test can register a listener in its registry before the bundle
     * is built.
     */
    private fun open(args: (Host) -> Bundle): Pair<Host, FaceChooserDialog> {
        // Both faces are saved before the activity is built, so the chooser's first query sees
        // them.
        listOf(current, old).forEach { app.db.faceDao().save(it).subscribeOn(Schedulers.io()).blockingAwait() }
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val dialog = FaceChooserDialog().apply { arguments = args(host) }
        dialog.show(host.supportFragmentManager, null)
        idle()
        // Rows are tagged with face ids; old's row appearing means the list has loaded.
        waitFor("the faces") { dialog.view?.findViewWithTag<View>(old.id) != null }
        return host to dialog
    }

    /**
     * Clicks the face view inside the row tagged with the face's id, then drains the looper so the
     * choice and the dismissal run.
     */
    private fun FaceChooserDialog.click(face: Face) {
        requireView().findViewWithTag<View>(face.id).findViewById<View>(R.id.face).performClick()
        idle()
    }

    @Test
    fun chosenFaceIsSelectedAndReachesTheHost() {
        // current's face is highlighted and only v1 faces are full strength.
        val (host, dialog) = open { bundleOf("highlight_face_id" to current.id, "target_version" to "v1") }
        // Faces made for another version are dimmed.
        assertEquals(0.3f, dialog.requireView().findViewWithTag<View>(old.id).alpha)
        // current was made for v1, which matches the target version, so it stays fully opaque.
        assertEquals(1f, dialog.requireView().findViewWithTag<View>(current.id).alpha)
        val image = dialog.requireView().findViewWithTag<View>(current.id).findViewById<ImageView>(R.id.face)
        // The image is decoded asynchronously from the file faceStorage wrote.
        waitFor("the saved face's image") { image.drawable != null }

        dialog.click(old)
        assertEquals(old.id, app.prefs.selectedFaceId)
        assertEquals(listOf(old.id), host.chosen)
        // The dialog dismisses itself after a choice.
        assertTrue(host.supportFragmentManager.fragments.none { it is FaceChooserDialog })
    }

    @Test
    fun withCallbackIdTheChoiceGoesToTheRegisteredListener() {
        val registered = mutableListOf<String>()
        val listener = object : FaceChooserFragment.Listener {
            override fun onFaceChosen(faceId: String) {
                registered += faceId
            }
        }
        // Registered in the host's registry, as PromoModuleUI does.
        val (host, dialog) = open { bundleOf("callback_id" to it.callbackRegistry.register(listener)) }

        dialog.click(current)
        assertEquals(current.id, app.prefs.selectedFaceId)
        assertEquals(listOf(current.id), registered)
        // An empty host list shows the registered listener takes the place of the host; the choice
        // is not sent to both.
        assertTrue(host.chosen.isEmpty())
    }

    @Test
    fun faceAddedThroughNewImageIsChosen() {
        // An empty bundle gives no highlight and no callback id, so the choice goes to the host.
        val (host, dialog) = open { Bundle() }
        dialog.requireView().findViewById<View>(R.id.buttonAddFace).performClick()
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(NewImageActivity::class.java.name, started.intent.component!!.className)

        // NewImageActivity answers a caller as its confirmImage does.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_FIRST_USER, Intent().putExtra("faceId", old.id))
        // The returned faceId is handled like a tap on that face: it is selected and reported to
        // the host.
        idle()
        assertEquals(old.id, app.prefs.selectedFaceId)
        assertEquals(listOf(old.id), host.chosen)
    }
}
