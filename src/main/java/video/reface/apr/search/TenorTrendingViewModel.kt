/*
 * Holds the paging state for trending GIFs and fetches pages through the app's reface service,
 * posting each outcome to tenorGifs as Success or Failure. position keeps the next-page cursor
 * returned with each page, so every loadNextPage call continues from the last successful page. A
 * failure leaves the cursor unchanged, so the next call asks for the same page again. All
 * subscriptions are collected in subs and are cleared along with the model.
 */
package video.reface.apr.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.CompositeDisposable
import video.reface.apr.data.Gif
import video.reface.apr.refaceApp
import video.reface.apr.tenor.TrendingGifs
import video.reface.apr.util.LiveResult
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

private val TAG = TenorTrendingViewModel::class.java.simpleName

class TenorTrendingViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built on first access only, using whatever keyword holds at that moment.
     */
    val gifs by lazy { loadGifs() }
    val tenorGifs = MutableLiveData<LiveResult<TrendingGifs>>()
    private val subs = CompositeDisposable()
    private var keyword: String = ""
    /**
     * Replaced by each successful page's next value.
     */
    private var position: String = ""
    private var initialized = false

    fun initOnce() {
        if (!initialized) {
            loadNextPage()
            initialized = true
        }
    }

    /**
     * Returns the LiveData at once; the result arrives later through postValue, which may be
     * called from a background thread.
     */
    private fun loadGifs(): LiveData<LiveResult<List<Gif>>> {
        val data = MutableLiveData<LiveResult<List<Gif>>>()

        refaceApp()
            .reface
            .videosByKeyword(keyword)
            .subscribe({
                data.postValue(LiveResult.Success(it))
            }, {
                sentryError(this::class.java.simpleName, "cannot load videos for keyword: $keyword", it)
                data.postValue(LiveResult.Failure(it))
            })
            .disposedBy(subs)

        return data
    }

    fun loadNextPage() {
        refaceApp()
            .reface
            .tenorTrendingGifs(position)
            .subscribe({
                // The cursor is updated before the page is posted, so a load triggered by this
                // result asks for the following page.
                position = it.next
                tenorGifs.postValue(LiveResult.Success(it))
            }, {
                sentryError(this::class.java.simpleName, "cannot load trending searches", it)
                tenorGifs.postValue(LiveResult.Failure(it))
            })
            .disposedBy(subs)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes pending requests so their callbacks no longer post after the model is gone.
        subs.clear()
    }
}
