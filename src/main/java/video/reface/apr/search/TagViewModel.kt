/*
 * Loads videos for a tag and paged Tenor GIF results, and exposes each as LiveData holding a
 * success or a failure. Callers set tagName, tenorTagName and position before they first read gifs
 * or tenorGifs, because each lazy property starts its request once, on first access, with the
 * values held at that moment. Later pages are posted into the same tenorGifs object. Every Rx
 * subscription is collected in subs so that onCleared can drop them.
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

class TagViewModel(app: Application) : AndroidViewModel(app) {

    var tagName: String = ""
    var tenorTagName: String = ""
    /**
     * Paging cursor sent with each Tenor request; after each success it is replaced by the
     * response's next value, so loadSearch and loadNextPage share it and both advance it.
     */
    var position: String = ""

    val gifs by lazy {
        loadGifs()
    }

    val tenorGifs by lazy {
        loadSearch(tenorTagName)
    }

    var subs = CompositeDisposable()

    private fun loadGifs(): LiveData<LiveResult<List<Gif>>> {
        val data = MutableLiveData<LiveResult<List<Gif>>>()
        refaceApp().reface.videosByTag(tagName).subscribe({
            data.postValue(LiveResult.Success(it))
        }, {
            sentryError(javaClass.simpleName, "cannot load videos for tagName: $tagName", it)
            data.postValue(LiveResult.Failure(it))
        }).disposedBy(subs)
        return data
    }

    private fun loadTenorGifs(): LiveData<LiveResult<TrendingGifs>> {
        val data = MutableLiveData<LiveResult<TrendingGifs>>()
        refaceApp().reface.tenorGifsByTag(tenorTagName, position).subscribe({
            data.postValue(LiveResult.Success(it))
        }, {
            sentryError(javaClass.simpleName, "cannot load gifs for search: $tenorTagName", it)
            data.postValue(LiveResult.Failure(it))
        }).disposedBy(subs)
        return data
    }

    fun loadNextPage() {
        refaceApp().reface.tenorGifsByTag(tenorTagName, position).subscribe({
            position = it.next
            // If nothing has read tenorGifs yet, this access first runs its lazy initial search,
            // which fires a second request.
            tenorGifs.postValue(LiveResult.Success(it))
        }, {
            sentryError(javaClass.simpleName, "cannot load gifs for tenor tag: $tenorTagName", it)
            tenorGifs.postValue(LiveResult.Failure(it))
        }).disposedBy(subs)
    }

    fun loadSearch(tag: String): MutableLiveData<LiveResult<TrendingGifs>> {
        val data = MutableLiveData<LiveResult<TrendingGifs>>()
        refaceApp().reface.tenorGifsByTag(tag, position).subscribe({
            position = it.next
            data.postValue(LiveResult.Success(it))
        }, {
            sentryError(javaClass.simpleName, "cannot load gifs for tenor tag: $tenorTagName", it)
            data.postValue(LiveResult.Failure(it))
        }).disposedBy(subs)
        return data
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes pending requests so their callbacks stop posting results once the view model is
        // gone.
        subs.clear()
    }
}
