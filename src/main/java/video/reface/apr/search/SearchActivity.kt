/*
 * Runs the search screen, which holds one fragment container. The container starts on a trending
 * list, and tag-search and result fragments replace it, each pushed onto the back stack so that
 * back pops one level at a time. Clicking a local gif opens the swap screen right away. Clicking a
 * Tenor gif asks the view model to upload that gif's first mp4, and the model's uploaded LiveData
 * then drives an overlay and spinner before opening the user-gif screen or showing an error dialog
 * chosen by exception type.
 */
package video.reface.apr.search

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import kotlinx.android.synthetic.main.activity_search.*
import video.reface.apr.BaseActivity
import video.reface.apr.R
import video.reface.apr.addgif.UserGifPrepareActivity
import video.reface.apr.data.Gif
import video.reface.apr.grid.GifListener
import video.reface.apr.grid.SearchResultsFragment
import video.reface.apr.grid.TenorGifListener
import video.reface.apr.grid.TenorSearchResultsFragment
import video.reface.apr.reface.NoFaceException
import video.reface.apr.reface.UnableToDecodeException
import video.reface.apr.reface.VideoFileIsTooLargeException
import video.reface.apr.reface.VideoTooLongException
import video.reface.apr.reface.VideoTooShortException
import video.reface.apr.reface.ZeroVideoException
import video.reface.apr.swap.SwapPrepareActivity
import video.reface.apr.tenor.TenorGif
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.dialogOk
import video.reface.apr.util.dialogRetry

class SearchActivity : BaseActivity(),
    TenorTrendingFragment.Listener,
    SearchByTagFragment.Listener,
    SearchResultsFragment.Listener,
    TenorSearchResultsFragment.Listener,
    GifListener,
    TenorGifListener,
    LifecycleOwner {

    /**
     * Assigned in onCreate before anything observes or calls it, so touching it earlier would
     * throw the lateinit exception.
     */
    private lateinit var model: SearchViewModel

    /**
     * Numeric id of the last clicked Tenor gif, read by the upload success branch. A second click
     * before an upload finishes overwrites it, so the success branch sends whichever id was set
     * last.
     */
    var tenorGifId: Long = 999

    // Falls back to 999 when the Tenor id is not numeric
    private fun toLongTenorId(id: String): Long {
        // For example, "12345" gives 12345, while "abc" or a number too large for Long gives 999.
        return id.toLongOrNull() ?: 999
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The provider is scoped to this activity, so the same model and its upload state survive
        // a configuration change.
        model = ViewModelProvider(this).get(SearchViewModel::class.java)
        // The observer is registered before setContentView but only receives values once the
        // activity is started, by which point the synthetic view lookups in the callback resolve.
        model.uploaded.observe(this) {
            if (it is LiveResult.Loading) {
                vail.visibility = View.VISIBLE
                // bringToFront lifts the overlay and spinner above the fragment container so they
                // cover the grid while loading.
                vail.bringToFront()
                progressSpinner.visibility = View.VISIBLE
                progressSpinner.bringToFront()
            } else if (it is LiveResult.Success) {
                vail.visibility = View.GONE
                progressSpinner.visibility = View.GONE
                val intent = Intent(this, UserGifPrepareActivity::class.java).apply {
                    putExtra("USER_GIF", it.value)
                    putExtra("tenor_gif_id", tenorGifId)
                    putExtra(SOURCE, "tenor")
                }
                startActivity(intent)
            } else if (it is LiveResult.Failure) {
                vail.visibility = View.GONE
                progressSpinner.visibility = View.GONE

                // The first matching type picks a specific message. Any other exception gets a
                // retry dialog whose callback does nothing.
                when (it.exception) {
                    is NoFaceException ->
                        dialogOk(
                            context = this,
                            titleRes = R.string.upload_gif_no_face_title,
                            messageRes = R.string.upload_gif_no_face_message
                        ) {}

                    is UnableToDecodeException ->
                        dialogOk(
                            context = this,
                            titleRes = R.string.dialog_oops,
                            messageRes = R.string.reface_error_unable_to_decode_video
                        ) {}

                    is ZeroVideoException ->
                        dialogOk(
                            context = this,
                            titleRes = R.string.dialog_oops,
                            messageRes = R.string.reface_error_zero_video
                        ) {}

                    is VideoTooShortException ->
                        dialogOk(
                            context = this,
                            titleRes = R.string.dialog_oops,
                            messageRes = R.string.reface_error_video_too_short
                        ) {}

                    is VideoTooLongException ->
                        dialogOk(
                            context = this,
                            titleRes = R.string.dialog_oops,
                            messageRes = R.string.reface_error_video_too_long
                        ) {}

                    is VideoFileIsTooLargeException ->
                        dialogOk(
                            context = this,
                            titleRes = R.string.dialog_oops,
                            messageRes = R.string.reface_error_video_too_large
                        ) {}
                    else -> dialogRetry(context = this) {}
                }
            }
        }
        setContentView(R.layout.activity_search)
        // On recreation the fragment manager restores the current fragment and back stack itself,
        // so adding trending again would stack a second copy.
        if (savedInstanceState != null) {
            return
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.searchFragmentContainer, TenorTrendingFragment())
            .commit()
    }

    override fun onBackButtonClicked() {
        // popBackStackImmediate returns false on the trending root, where the back stack is empty.
        // The result is ignored, so the activity stays open.
        supportFragmentManager.popBackStackImmediate()
    }

    override fun onGifClick(view: View, gif: Gif) {
        this.breadcrumb(data = "gif clicked id ${gif.id}")
        val intent = Intent(this, SwapPrepareActivity::class.java).apply {
            putExtra("video.reface.apr.GIF", gif)
            // The source extra marks where the gif came from: "doublicat" for these gifs and
            // "tenor" for uploaded Tenor gifs.
            putExtra(SOURCE, "doublicat")
        }
        startActivity(intent)
    }

    override fun onGifClick(view: View, gif: TenorGif) {
        this.breadcrumb(data = "gif clicked id ${gif.id}")
        // Only the first media entry's mp4 url is used, so an empty media list throws here.
        val gifUrl = gif.media[0].mp4.url
        val gifId = gif.id
        Log.d(TAG, "tenor gif clicked: $gifUrl $gifId")
        // The id is set before the upload starts so that it is in place when the success result is
        // delivered.
        tenorGifId = toLongTenorId(gif.id)
        model.uploadTenorGif(
            url = gifUrl,
            id = gifId
        )
    }

    override fun onSearchFocused() {
        analytics.logEvent("search_field_click")
        supportFragmentManager.beginTransaction()
            .replace(R.id.searchFragmentContainer, SearchByTagFragment())
            .addToBackStack("SEARCH_TAG")
            .commit()
    }

    override fun onTagClicked(tag: String) {
        analytics.logEvent("search_result", "search" to tag, SOURCE to "doublicat")
        val fragment = SearchResultsFragment()
        // The tag goes to the results fragment under TAG_NAME. The Tenor results fragment uses
        // TRENDING_SEARCH_NAME instead.
        fragment.arguments = bundleOf(TAG_NAME to tag)
        supportFragmentManager.beginTransaction()
            .replace(R.id.searchFragmentContainer, fragment)
            .addToBackStack("SEARCH_RESULTS")
            .commit()
    }

    override fun onTenorTagClick(tag: String) {
        analytics.logEvent("search_result", "search" to tag, SOURCE to "tenor")
        val fragment = TenorSearchResultsFragment()
        fragment.arguments = bundleOf(TRENDING_SEARCH_NAME to tag)
        supportFragmentManager.beginTransaction()
            .replace(R.id.searchFragmentContainer, fragment)
            .addToBackStack("TRENDING_SEARCH_RESULTS")
            .commit()
    }

    /**
     * TAG_NAME and TRENDING_SEARCH_NAME are argument keys for the two results fragments, SOURCE is
     * the extra and analytics key for gif origin, and TAG is used for logging.
     */
    companion object {
        const val TAG_NAME = "TAG_NAME"
        const val TRENDING_SEARCH_NAME = "TRENDING_SEARCH_NAME"
        private val TAG = SearchActivity::class.java.simpleName

        const val SOURCE = "source"
    }
}
