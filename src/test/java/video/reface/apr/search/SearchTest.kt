/*
 * Tests SearchActivity and the screens it opens, each test against its own BackendServer on port
 * 8787, started before the test and stopped after it. The fragment in searchFragmentContainer
 * changes from SearchByTagFragment to a results fragment once a query is sent. The helpers wait
 * for that change and for the new fragment's view. Tests type into fields, send key events and
 * click, then check adapters, view visibility, started intents and stored prefs. The last tests
 * follow a GIF through UserGifPrepareActivity and UserGifSwapActivity to the result it plays.
 * GraphicsMode NATIVE makes Robolectric draw with real graphics.
 */
package video.reface.apr.search

import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.CompletionInfo
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.widget.VideoView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import io.reactivex.schedulers.Schedulers
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import video.reface.apr.R
import video.reface.apr.RefaceApp
import video.reface.apr.addgif.UserGif
import video.reface.apr.addgif.UserGifPrepareActivity
import video.reface.apr.addgif.UserGifSwapActivity
import video.reface.apr.grid.SearchResultsFragment
import video.reface.apr.grid.TenorSearchResultsFragment
import video.reface.apr.issuedFace
import video.reface.apr.swap.SwapPrepareViewModel
import video.reface.apr.waitFor

/** Search and the Tenor GIF swap from SearchActivity, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {

    private val app: RefaceApp = ApplicationProvider.getApplicationContext()
    private val server = BackendServer()

    @Before
    fun startBackend() = server.start(8787)

    @After
    fun stopBackend() = server.stop()

    /**
     * The fragment that fills the container right now; the !! fails the test if none is attached.
     */
    private fun SearchActivity.screen() = supportFragmentManager.findFragmentById(R.id.searchFragmentContainer)!!

    /**
     * A list with no adapter yet counts as zero items, so waits can poll before the list is bound.
     */
    private fun RecyclerView.count() = adapter?.itemCount ?: 0

    private fun openSearch(): Pair<SearchActivity, SearchByTagFragment> {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // After the actv view takes focus, the helper waits for SearchByTagFragment to fill the
        // container and resume.
        activity.screen().requireView().findViewById<View>(R.id.actv).requestFocus()
        waitFor("the search screen") { activity.screen() is SearchByTagFragment && activity.screen().isResumed }
        return activity to activity.screen() as SearchByTagFragment
    }

    private fun View.field() = findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView)

    /**
     * The suggestions the adapter holds right now, in order. Filtering runs after the text
     * changes, so callers wait on this list.
     */
    private fun AutoCompleteTextView.items() = (0 until adapter.count).map { adapter.getItem(it) }

    @Test
    fun trendingLoadsAndScrollingToTheEndLoadsTheNextPage() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.trendingGifs)
        // The first page holds six gifs. A childCount above zero means rows were actually laid
        // out, not only counted.
        waitFor("the first page") { list.count() == 6 && list.childCount > 0 }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.trendingGifsLoading).visibility)

        // Scrolling far down reaches the end of the list and asks for the next page.
        list.scrollBy(0, 10_000)
        // The second page starts at the first page's `next`: the last four of the ten.
        waitFor("the next page") { list.count() == 10 }
    }

    @Test
    fun typedQueryShowsSuggestionsAndEnterOpensTenorResultsAndStoresIt() {
        val (activity, search) = openSearch()
        val field = search.requireView().field()
        field.setText("happy")
        waitFor("the suggestions") { field.adapter.count > 0 }
        assertEquals(listOf("happy dance", "happy birthday", "happy friday"), field.items())
        // Deleting a character keeps the rest of the query, and with it the clear button.
        field.text.delete(4, 5)
        assertEquals(View.VISIBLE, search.requireView().findViewById<View>(R.id.clearButton).visibility)
        field.append("y")

        // Enter is sent as a down event and then an up event, as a hardware key would send it, to
        // submit the query.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitFor("the results") { activity.screen() is TenorSearchResultsFragment && activity.screen().view != null }
        val results = activity.screen().requireView()
        assertEquals("happy", results.findViewById<TextView>(R.id.tagName).text.toString())
        waitFor("the results grid") { results.findViewById<RecyclerView>(R.id.videosByTag).count() == 3 }
        // The submitted query is stored as a JSON array in tenorSearchHistory.
        assertEquals("[\"happy\"]", app.prefs.tenorSearchHistory)
    }

    @Test
    fun catalogueTabFiltersTagsAndOpensTheTagsVideos() {
        val (activity, search) = openSearch()
        val view = search.requireView()
        // Tab 1 filters the catalogue tags, so the test waits for the tags to load before
        // selecting it. "fun" then matches only "funny".
        waitFor("the catalogue tags") { search.viewModelTags() != null }
        view.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val field = view.field()
        field.setText("fun")
        waitFor("the filtered tags") { field.items() == listOf("funny") }

        // Picks the suggestion as a keyboard's completion does.
        field.showDropDown()
        shadowOf(Looper.getMainLooper()).idle()
        // Completion 0 is the first suggestion. Committing it opens SearchResultsFragment for that
        // tag.
        field.onCommitCompletion(CompletionInfo(0, 0, "funny"))
        waitFor("the tag's videos") { activity.screen() is SearchResultsFragment && activity.screen().view != null }
        val results = activity.screen().requireView()
        assertEquals("funny", results.findViewById<TextView>(R.id.tagName).text.toString())
        waitFor("the videos grid") { results.findViewById<RecyclerView>(R.id.videosByTag).count() == 3 }
        // Catalogue searches are stored in searchHistory, kept apart from the tenorSearchHistory
        // used above.
        assertEquals("[\"funny\"]", app.prefs.searchHistory)
    }

    @Test
    fun failedTagSearchStopsTheSpinnerAndShowsNoResults() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The server stops only after the activity is up, so just the tag search fails. The
        // failure must hide the spinner and show noResults.
        server.stop()
        activity.onTagClicked("funny")
        waitFor("the failure") { activity.findViewById<View>(R.id.noResults)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressSpinner).visibility)
    }

    @Test
    fun highlightEndsWithNoQueryAndWithAMatchPastTheAccentedOriginal() {
        // An adapter with an empty list is enough, since the test only calls highlight.
        val adapter = FilterableArrayAdapter().apply { setData(app, listOf()) }
        // A hang would keep the worker busy, so it runs apart from the test.
        val highlighted = Executors.newSingleThreadExecutor()
            .submit<List<CharSequence>> { listOf(adapter.highlight("", "cat"), adapter.highlight("a", "\u00e9\u00e9a")) }
        // get with a five-second limit turns a hang into a TimeoutException instead of a stuck
        // test.
        assertEquals(listOf("cat", "\u00e9\u00e9a"), highlighted.get(5, TimeUnit.SECONDS).map { it.toString() })
    }

    @Test
    fun prepareScreenOpenedWithoutAGifClosesCleanly() {
        // A screen that finishes in onCreate goes straight to onDestroy.
        val prepare = Robolectric.buildActivity(UserGifPrepareActivity::class.java).create()
        // Started with no GIF extra, the screen is already finishing after create; destroy must
        // then complete without throwing.
        assertTrue(prepare.get().isFinishing)
        prepare.destroy()
    }

    private fun SearchByTagFragment.viewModelTags() =
        ViewModelProvider(this)[SearchViewModel::class.java].doublicatTagsList.value

    @Test
    fun tenorGifSwapsWithTheChosenFaceAndPlaysTheResult() {
        // The face comes from issuedFace(app.reface). It is saved and selected in prefs so that
        // the prepare screen picks it.
        val face = issuedFace(app.reface)
        app.db.faceDao().save(face).subscribeOn(Schedulers.io()).blockingAwait()
        app.prefs.selectedFaceId = face.id
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.trendingGifs)
        waitFor("the trending grid") { list.childCount > 0 }
        // Tapping the first trending gif starts UserGifPrepareActivity only after an upload. The
        // wait uses peek, which leaves the intent in place for nextStartedActivity to read.
        list.getChildAt(0).performClick()
        waitFor("the upload") { shadowOf(activity).peekNextStartedActivity() != null }
        val prepareIntent = shadowOf(activity).nextStartedActivity
        assertEquals(UserGifPrepareActivity::class.java.name, prepareIntent.component!!.className)
        // The id of the tapped gif travels in tenor_gif_id.
        assertEquals(8001L, prepareIntent.getLongExtra("tenor_gif_id", 0))
        val gif = prepareIntent.getParcelableExtra<UserGif>("USER_GIF")!!

        // The prepare screen is built from the exact intent that the search screen started. Let's
        // Go is tapped only after SwapPrepareViewModel holds the selected face.
        val prepare = Robolectric.buildActivity(UserGifPrepareActivity::class.java, prepareIntent).setup().get()
        val letsGo = prepare.findViewById<View>(R.id.buttonLetsGo)
        val model = ViewModelProvider(prepare)[SwapPrepareViewModel::class.java]
        waitFor("the chosen face") { model.face.value?.id == face.id }
        letsGo.performClick()
        val swapIntent = shadowOf(prepare).nextStartedActivity
        assertEquals(UserGifSwapActivity::class.java.name, swapIntent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val map = swapIntent.getSerializableExtra(UserGifPrepareActivity.USER_GIF_SWAPMAP) as Map<String, Array<String>>
        assertArrayEquals(arrayOf(face.id), map[gif.persons.single().person_id])

        val swap = Robolectric.buildActivity(UserGifSwapActivity::class.java, swapIntent).setup().get()
        val video = swap.findViewById<VideoView>(R.id.videoView)
        // The result is ready once the VideoView has been given a URI. Its bytes must equal the
        // backend's clip.mp4.
        waitFor("the result") { shadowOf(video).videoURIString != null }
        val result = app.contentResolver.openInputStream(android.net.Uri.parse(shadowOf(video).videoURIString))!!
        assertArrayEquals(File("stubs/backend/data/media/clip.mp4").readBytes(), result.readBytes())
        assertEquals(View.VISIBLE, swap.findViewById<View>(R.id.successElements).visibility)
    }

    @Test
    fun tenorGifWithNoPersonShowsTheNoFaceDialog() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The query "empty" yields one gif. Tapping it shows the no-face message, leaves the vail
        // hidden and starts no activity.
        activity.onTenorTagClick("empty")
        waitFor("the result") {
            activity.screen() is TenorSearchResultsFragment &&
                activity.findViewById<RecyclerView>(R.id.videosByTag)?.childCount == 1
        }
        activity.findViewById<RecyclerView>(R.id.videosByTag).getChildAt(0).performClick()
        waitFor("the dialog") { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.upload_gif_no_face_message), message.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vail).visibility)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
