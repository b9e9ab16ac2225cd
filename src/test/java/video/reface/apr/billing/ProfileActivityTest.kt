/*
 * Exercises ProfileActivity against the app's Room database and, for erasing, a BackendServer on
 * port 8787. openWithStarredGif writes a Gif and a Star for it on an io thread before the activity
 * is built, so the favourites list has data on its first query. Database reads also run on io with
 * blocking waits. UI results arrive asynchronously and are polled with waitFor. The stop field
 * holds the server's shutdown so that tearDown runs it only when a test started one.
 */
package video.reface.apr.billing

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.data.Face
import video.reface.apr.data.Gif
import video.reface.apr.data.Star
import video.reface.apr.issuedFace
import video.reface.apr.profile.FavoritesFragment
import video.reface.apr.profile.ProfileActivity
import video.reface.apr.reface.Person
import video.reface.apr.swap.SwapPrepareActivity
import video.reface.apr.waitFor

/** The profile screen's favourites, purchase state and erasing the user's data. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileActivityTest {

    private val app: RefaceApp = ApplicationProvider.getApplicationContext()
    /**
     * The id 7 is the key the Star points to. The media URLs name the local server's port.
     */
    private val gif = Gif(
        7, "02d191db-5801-4021-ba63-23c8352bc2ae", "http://localhost:8787/media/clip.mp4",
        "http://localhost:8787/media/clip.gif", 16, 16, listOf(Person("1428cc3f-f5fe-481e-bd6f-f703c4c51a90", ""))
    )
    /**
     * A no-op until a test starts a server, so tearDown needs no check.
     */
    private var stop: () -> Unit = {}


    @After
    fun tearDown() = stop()

    /**
     * Runs the write on an io thread and blocks until it completes. Room rejects queries on the
     * main thread by default.
     */
    private fun Completable.run() = subscribeOn(Schedulers.io()).blockingAwait()

    /**
     * Counts every row of the named table on an io thread; use closes the cursor once the count is
     * read.
     */
    private fun count(table: String) =
        Single.fromCallable { app.db.query("SELECT * FROM $table", null).use { it.count } }.subscribeOn(Schedulers.io()).blockingGet()

    private fun openWithStarredGif(): ProfileActivity {
        app.db.gifDao().save(gif).run()
        app.db.starDao().save(Star(gif.id, 1)).run()
        return Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    }

    @Test
    fun starredGifsAreListedAndOpenTheSwap() {
        val activity = openWithStarredGif()
        val favorites = activity.supportFragmentManager.findFragmentById(R.id.favorites) as FavoritesFragment
        val list = favorites.requireView() as RecyclerView
        // The first view holder appears only after the database query has delivered and the
        // RecyclerView has laid out its row.
        waitFor("the starred gif") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, favorites.adapter.itemCount)
        // No purchase has been made in this test, so the not-purchased label shows.
        assertEquals(app.getString(R.string.profile_not_purchased), activity.findViewById<TextView>(R.id.purchaseState).text)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SwapPrepareActivity::class.java.name, started.component!!.className)
        // The clicked favourite must hand the same gif to the swap screen under this extra key.
        assertEquals(gif, started.getParcelableExtra<Gif>("video.reface.apr.GIF"))
    }

    @Test
    fun eraseDataEmptiesFacesStarsAndGifsAndTheBackendForgetsTheFace() {
        // Starts the server and keeps its stop for tearDown.
        BackendServer().let { it.start(8787); stop = it::stop }
        val face = issuedFace(app.reface)
        // Saved locally so erasing must clear it from the table; faceVersions at the end checks
        // the server side.
        app.db.faceDao().save(face).run()
        val activity = openWithStarredGif()

        activity.findViewById<View>(R.id.buttonEraseData).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The toast is the only sign that the asynchronous erase has finished, so every later
        // check waits on it.
        waitFor("the erase") { ShadowToast.getTextOfLatestToast() != null }

        // The toast for success comes only after the backend accepted remove-user-data.
        assertEquals(app.getString(R.string.profile_erase_done), ShadowToast.getTextOfLatestToast())
        // The built-in "Original" face is filtered out, because erasing leaves it in place.
        assertEquals(emptyList<Face>(), app.db.faceDao().loadAll().subscribeOn(Schedulers.io()).blockingGet().filter { it.id != "Original" })
        assertEquals(0, count("Star"))
        assertEquals(0, count("Gif"))
        // With the user's faces gone, the selection falls back to the built-in face.
        assertEquals("Original", app.prefs.selectedFaceId)
        // An empty map means the server now returns no versions for the erased face id.
        assertEquals(emptyMap<String, List<String>>(), app.reface.faceVersions(listOf(face.id)).blockingGet())
    }
}
