/*
 * Robolectric tests that drive the swap, ads-gate, promo and swap-error screens end to end against
 * a BackendServer on localhost:8787. Before each test the app's FileProvider is rebuilt, so result
 * videos can be read back through its content URIs. Tests that need the server call startBackend,
 * which stores the server's shutdown in stop for tearDown to run. prepareAndGo saves the face,
 * walks SwapPrepareActivity through the face chooser and Let's go, and leaves the started intent
 * or dialog for the test to inspect. awaitResult then polls a VideoView until a result URI is set.
 */
package video.reface.apr.swap

import android.content.ComponentName
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.sun.net.httpserver.HttpServer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.After
import org.junit.Before
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import video.reface.apr.FileProvider
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.billing.BuyActivity
import video.reface.apr.data.Gif
import video.reface.apr.facechooser.FaceChooserDialog
import video.reface.apr.issuedFace
import video.reface.apr.promo.PromoActivity
import video.reface.apr.reface.Person
import video.reface.apr.share.PromoShareDialog
import video.reface.apr.startPicasso
import video.reface.apr.waitFor

/** Catalogue swap, ads gate, promo swap, saving and sharing, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SwapTest {

    /**
     * The application context is used as RefaceApp, so the tests only run with that application
     * class; its db, prefs, config and billing are what the tests seed and check.
     */
    private val app: RefaceApp = ApplicationProvider.getApplicationContext()
    /**
     * Read relative to the working directory. The gif below plays media/clip.mp4, and the server
     * answers a swap with that source video, so every result and saved video must equal these
     * bytes.
     */
    private val clip = File("stubs/backend/data/media/clip.mp4").readBytes()
    /** Issued by the stand-in backend, so each test that uses it starts the backend first. */
    private val face by lazy { issuedFace(app.reface) }
    /**
     * The gif's only person; the swap map sent to SwapActivity is keyed by this person_id.
     */
    private val person = Person("1428cc3f-f5fe-481e-bd6f-f703c4c51a90", "")
    /**
     * Its URLs name port 8787, the port startBackend and the hand-built server in
     * swapLimitFromTheBackendShowsItsDialog bind, so all of them change together.
     */
    private val gif = Gif(
        1, "02d191db-5801-4021-ba63-23c8352bc2ae", "http://localhost:8787/media/clip.mp4",
        "http://localhost:8787/media/clip.gif", 16, 16, listOf(person)
    )
    /**
     * A no-op by default, so tearDown also works in tests that start no server.
     */
    private var stop: () -> Unit = {}

    /** The test host does not install the manifest's content providers: those these screens use are set up here. */
    @Before
    fun installProviders() {
        startPicasso()
        // FileProvider caches its roots statically, and each test has its own data dir.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // GET_META_DATA is needed because FileProvider reads its path configuration from the
        // provider's meta-data.
        val fileProvider = ComponentName(app, FileProvider::class.java)
        // Creating the provider from its manifest info registers it under its authority, so
        // contentResolver can open the FileProvider URIs the screens produce.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.getProviderInfo(fileProvider, PackageManager.GET_META_DATA))
    }

    /**
     * Stopping frees port 8787 so the next test can bind it again.
     */
    @After
    fun tearDown() = stop()

    /**
     * A new server per test starts with no faces or uploads left from another test.
     */
    private fun startBackend() = BackendServer().let { it.start(8787); stop = it::stop }

    /** Opens the prepare screen, picks the face in the face chooser, then taps Let's go. */
    private fun prepareAndGo(): SwapPrepareActivity {
        // Run on the io scheduler and blocked on, because the test thread is the main thread and
        // the face must be stored before the chooser lists faces.
        app.db.faceDao().save(face).subscribeOn(Schedulers.io()).blockingAwait()
        val activity = Robolectric.buildActivity(
            SwapPrepareActivity::class.java,
            Intent(app, SwapPrepareActivity::class.java).putExtra("video.reface.apr.GIF", gif)
        ).setup().get()
        activity.findViewById<View>(R.id.face).performClick()
        // Idling the main looper runs the pending fragment transaction, so the chooser dialog
        // exists; single() fails if none or several are shown.
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.fragments.filterIsInstance<FaceChooserDialog>().single().onFaceChosen(face.id)
        val model = androidx.lifecycle.ViewModelProvider(activity)[SwapPrepareViewModel::class.java]
        // The test waits until the view model holds the chosen face's id before it taps Let's go.
        waitFor("the chosen face") { model.face.value?.id == face.id }
        activity.findViewById<View>(R.id.buttonLetsGo).performClick()
        // Idling runs the click's main-thread work, so the started intent or the blocker dialog is
        // recorded for the caller.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun awaitResult(video: VideoView): Uri {
        // The VideoView shadow records the URI passed to it, so a non-null string means the result
        // has been set.
        waitFor("the result video") { shadowOf(video).videoURIString != null }
        return Uri.parse(shadowOf(video).videoURIString)
    }

    @Test
    fun catalogueSwapPlaysTheResultAndStarsTheGif() {
        startBackend()
        val started = shadowOf(prepareAndGo()).nextStartedActivity
        assertEquals(SwapActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val map = started.getSerializableExtra(SwapPrepareActivity.SWAPMAP) as Map<String, Array<String>>
        assertArrayEquals(arrayOf(face.id), map[person.person_id])

        // The swap screen is built from the very intent the prepare screen started.
        val swap = Robolectric.buildActivity(SwapActivity::class.java, started).setup().get()
        val result = awaitResult(swap.findViewById(R.id.videoView))
        // The result is a FileProvider content URI, readable here only because installProviders
        // registered the provider.
        assertEquals(FileProvider.AUTHORITY, result.authority)
        assertArrayEquals(clip, app.contentResolver.openInputStream(result)!!.readBytes())
        assertEquals(View.VISIBLE, swap.findViewById<View>(R.id.successElements).visibility)
        assertTrue(app.newSuccessfulSwapInSession)

        val star = swap.findViewById<View>(R.id.buttonStar)
        star.performClick()
        waitFor("the star") { star.isSelected }
        // Read on the io scheduler, as in prepareAndGo; the starred list must hold exactly this
        // gif.
        assertEquals(listOf(gif), app.db.starDao().watchAll().subscribeOn(Schedulers.io()).blockingFirst())
    }

    @Test
    fun adsGateAsksAnUnpaidUserPastTheIntervalAndNotAPaidOne() {
        startBackend()
        // Sets the session's swap count to the configured ads interval, so the prepare screen
        // shows the blocker instead of starting the swap.
        app.swapsInSession = app.config.swapAdsInterval.toInt()
        val activity = prepareAndGo()
        val dialog = activity.supportFragmentManager.findFragmentByTag(BlockerDialog.TAG) as BlockerDialog
        // Nothing may start before the user answers the blocker.
        assertNull(shadowOf(activity).nextStartedActivity)

        dialog.requireView().findViewById<View>(R.id.buttonBuy).performClick()
        val buy = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BuyActivity::class.java.name, buy.intent.component!!.className)
        assertEquals(42, buy.requestCode)
        assertEquals("ads", buy.intent.getStringExtra("previous_screen"))

        dialog.requireView().findViewById<View>(R.id.buttonAd).performClick()
        // nextStartedActivity gives null once the queue is empty, which ends the sequence, so
        // first() throws if no SwapActivity intent was started; other intents before it are
        // skipped.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.component?.className == SwapActivity::class.java.name }
        assertTrue(started.getBooleanExtra("SHOW_ADS", false))
        // The interstitial (which loads no ad here) completes before the result shows.
        val swap = Robolectric.buildActivity(SwapActivity::class.java, started).setup().get()
        awaitResult(swap.findViewById(R.id.videoView))

        // A paid user is never asked; the purchase is the test's own call.
        app.billing.onPurchasesUpdated(listOf(Purchase("""{"productId":"bro","purchaseToken":"t","purchaseState":0}""", "")))
        assertFalse(showSwapAds(app))
    }

    @Test
    fun promoResultPlaysSavesToTheGalleryAndShares() {
        startBackend()
        // The promo screen takes its face from prefs, so the face is stored and selected before
        // the screen opens.
        app.db.faceDao().save(face).subscribeOn(Schedulers.io()).blockingAwait()
        app.prefs.selectedFaceId = face.id
        val activity = Robolectric.buildActivity(
            PromoActivity::class.java,
            Intent(app, PromoActivity::class.java).putExtra("video.reface.apr.PROMO_ID", 1L)
        ).setup().get()
        awaitResult(activity.findViewById(R.id.video))

        activity.findViewById<View>(R.id.buttonPromoSave).performClick()
        // promoSavedCount reaching 1 is the signal that the save finished.
        waitFor("the save") { app.prefs.promoSavedCount == 1 }
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE)
        app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // Index 1 is MIME_TYPE and index 0 is _ID, following the order of columns.
            assertEquals("video/mp4", it.getString(1))
            val item = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.getLong(0))
            assertArrayEquals(clip, app.contentResolver.openInputStream(item)!!.readBytes())
        }

        // The share dialog is expected to be showing once the save is done; single() fails
        // otherwise.
        val share = activity.supportFragmentManager.fragments.filterIsInstance<PromoShareDialog>().single()
        share.requireView().findViewById<View>(R.id.more).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent that carries the video.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        assertEquals(FileProvider.AUTHORITY, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun swapLimitFromTheBackendShowsItsDialog() {
        // A backend that answers the key for auth and 401 (no swaps left) for swapvideo.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public
        val server = HttpServer.create(InetSocketAddress(8787), 0).apply {
            createContext("/") { ex ->
                val (code, body) = when {
                    ex.requestURI.path.endsWith("/get-public-key") -> 200 to Base64.getEncoder().encodeToString(key.encoded)
                    ex.requestURI.path.endsWith("/swapvideo") -> 401 to "no swaps left"
                    else -> 404 to ""
                }
                // The bodies are ASCII, so length equals the byte count. For the empty 404 body, 0
                // asks HttpServer for chunked encoding, and no body is written.
                ex.sendResponseHeaders(code, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        // Replaces stop so tearDown shuts this server down.
        stop = { server.stop(0) }
        // This server ignores the request body, so any face id reaches the 401.
        assertSwapEndsInDialog("face-1", R.string.dialog_swap_limit_message)
    }

    @Test
    fun swapWithAFaceTheBackendNeverIssuedAsksForANewFace() {
        startBackend()
        // BackendServer answers swapvideo with 457 for a face id that addimage never issued.
        assertSwapEndsInDialog("face-never-added", R.string.dialog_swap_add_new_face_message)
    }

    /** Swaps the catalogue GIF's person with [faceId]; the dialog shows [message] and OK ends the screen. */
    private fun assertSwapEndsInDialog(faceId: String, message: Int) {
        // The intent bypasses the prepare screen and gives the gif plus a swap map putting faceId
        // in place of its one person.
        val swap = Robolectric.buildActivity(
            SwapActivity::class.java,
            Intent(app, SwapActivity::class.java).putExtra("video.reface.apr.GIF", gif)
                .putExtra(SwapPrepareActivity.SWAPMAP, hashMapOf(person.person_id to arrayOf(faceId)))
        ).setup().get()
        // The dialog appears after the request returns, so the test polls for it.
        waitFor("the dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the positive button's handler run before the test checks that the activity
        // is finishing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(swap.isFinishing)
    }
}
