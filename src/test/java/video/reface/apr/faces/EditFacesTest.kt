/*
 * Tests deletion on EditFacesActivity. openWithFaces stores two 8x8 bitmaps through faceStorage
 * and saves Face rows pointing at them, with times 2 and 1. It selects "newer" and waits until the
 * grid's adapter holds both faces. Delete buttons open a confirmation that confirm() accepts after
 * draining the looper. The checks cover the database rows, the image files on disk and the
 * selected face id.
 */
package video.reface.apr.faces

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.data.Face
import video.reface.apr.dialogShowing
import video.reface.apr.idle
import video.reface.apr.profile.EditFacesActivity
import video.reface.apr.startPicasso
import video.reface.apr.waitFor

/** Deleting faces on the edit faces screen. */
@RunWith(RobolectricTestRunner::class)
class EditFacesTest {

    private val app: RefaceApp = ApplicationProvider.getApplicationContext()

    /**
     * Runs before any activity so face images in the grid have an image loader ready.
     */
    @Before
    fun setUp() = startPicasso()

    /** Two saved faces with their images, the newer one selected; the screen open on them. */
    private fun openWithFaces(): Pair<EditFacesActivity, List<Face>> {
        // The time decides order: "newer" (2) comes before "older" (1), so it is at grid position
        // 0.
        val faces = listOf("newer" to 2L, "older" to 1L).map { (id, time) ->
            val uri = app.faceStorage.add(id, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            Face(id, listOf("v1"), "", uri.toString(), time)
                .also { app.db.faceDao().save(it).subscribeOn(Schedulers.io()).blockingAwait() }
        }
        app.prefs.selectedFaceId = "newer"
        val activity = Robolectric.buildActivity(EditFacesActivity::class.java).setup().get()
        // The adapter may still be null before the faces load; ?. keeps the check false until it
        // is set.
        waitFor("the faces") { activity.findViewById<GridView>(R.id.gridView).adapter?.count == 2 }
        return activity to faces
    }

    private fun confirm() {
        // The confirmation is shown by a posted task, so the looper is drained before it is looked
        // up.
        idle()
        (dialogShowing(app.getString(R.string.edit_faces_confirm_yes)) as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun faceIds() = app.db.faceDao().loadAll().subscribeOn(Schedulers.io()).blockingGet().map { it.id }

    /**
     * imageUrl is a file URI, and its path is the image file on disk.
     */
    private fun file(face: Face) = File(android.net.Uri.parse(face.imageUrl).path!!)

    @Test
    fun deletingOneFaceRemovesItsRowAndImageAndMovesTheSelection() {
        val (activity, faces) = openWithFaces()
        val grid = activity.findViewById<GridView>(R.id.gridView)
        // getView builds the row for position 0, the "newer" face, so its delete button can be
        // clicked without laying out the grid.
        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.buttonDelete).performClick()
        confirm()

        waitFor("one face left") { grid.adapter.count == 1 }
        val left = app.db.faceDao().loadAll().subscribeOn(Schedulers.io()).blockingGet()
        assertTrue(left.none { it.id == "newer" })
        assertFalse(file(faces[0]).exists())
        // Only the deleted face's file goes; the other face's image stays.
        assertTrue(file(faces[1]).exists())
        // The deleted face was selected, so the selection falls back to the first face left.
        assertEquals(left.first().id, app.prefs.selectedFaceId)
    }

    @Test
    fun deletingAllFacesKeepsAndSelectsOnlyTheOriginalFace() {
        // Waits for the Original face that start-up seeds, so it is already present when the faces
        // are deleted.
        waitFor("the built-in face") { faceIds().contains("Original") }
        val (activity, faces) = openWithFaces()
        activity.findViewById<View>(R.id.buttonDeleteAll).performClick()
        confirm()

        waitFor("no faces") { activity.findViewById<GridView>(R.id.gridView).adapter.count == 0 }
        // The selection is polled on its own, because it may change after the grid has emptied.
        waitFor("the selection") { app.prefs.selectedFaceId == "Original" }
        assertEquals(listOf("Original"), faceIds())
        assertTrue(faces.none { file(it).exists() })
    }
}
