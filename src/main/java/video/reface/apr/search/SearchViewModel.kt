/*
 * Backs the search screen with LiveData fed by RxJava requests made through refaceApp().reface: a
 * one-time tag list, Tenor suggestions for the text held in tenorTag, and uploads of a chosen
 * Tenor GIF. Every subscription is added to subs, so onCleared stops any pending work when the
 * ViewModel is cleared. Results are sent with postValue, so callbacks may arrive on any thread.
 */
package video.reface.apr.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import video.reface.apr.refaceApp
import video.reface.apr.addgif.UserGif
import video.reface.apr.reface.NoFaceException
import video.reface.apr.reface.RefaceException
import video.reface.apr.util.LiveResult
import video.reface.apr.util.breadcrumb
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

private val TAG = SearchViewModel::class.java.simpleName

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    val tenorTagsSuggestion = MutableLiveData<LiveResult<List<String>>>()

    /**
     * Created on first access, so the tags request runs at most once per ViewModel; if it fails,
     * this LiveData never gets a value.
     */
    val doublicatTagsList by lazy {
        loadTags()
    }

    var tenorTag = ""

    private var uploadDisposable: Disposable? = null
    private val subs = CompositeDisposable()

    private fun loadTags(): LiveData<List<String>> {
        val live = MutableLiveData<List<String>>()

        refaceApp().reface.tags()
            .subscribe({
                live.postValue(it)
            }, {
                sentryError(javaClass.simpleName, "cannot load tags", it)
            }).disposedBy(subs)

        return live
    }

    /**
     * Holds the latest suggestion request so the next call can cancel it.
     */
    private var suggestions: Disposable? = null

    /**
     * Reads tenorTag at call time, so set it first. Failures are only reported, and observers keep
     * their last value. A request still running for earlier text is dropped, so its reply cannot
     * replace the current suggestions.
     */
    fun loadTenorSuggestions() {
        suggestions?.let { subs.remove(it) }
        refaceApp().reface.tenorSearchSuggestions(tenorTag).subscribe({
            tenorTagsSuggestion.postValue(LiveResult.Success(it.results))
        }, {
            sentryError(javaClass.simpleName, "cannot load tags", it)
        }).also { suggestions = it }.disposedBy(subs)
    }

    val uploaded = MutableLiveData<LiveResult<UserGif>>()

    override fun onCleared() {
        super.onCleared()
        subs.clear()
    }

    fun uploadTenorGif(url: String, id: String) {
        // Loading goes out before the request, so observers can show progress at once.
        uploaded.postValue(LiveResult.Loading())

        refaceApp().reface.addTenorVideo(url, id)
            .map {
                // A GIF with no detected persons is turned into an error, so it reaches the
                // failure branch below instead of Success.
                if (it.persons.isEmpty()) throw NoFaceException()
                UserGif(
                    it.id,
                    url,
                    it.width,
                    it.height,
                    it.persons,
                    true,
                )
            }
            .subscribe({
                uploaded.postValue(LiveResult.Success(it))
            }, {
                // These errors are only logged as breadcrumbs, and all others are reported through
                // sentryError; either way, observers receive Failure.
                if (it is RefaceException || it is TimeoutException || it is UnknownHostException) {
                    breadcrumb(javaClass.simpleName, "cannot upload gif: $it")
                } else {
                    sentryError(javaClass.simpleName, "cannot upload gif", it)
                }
                uploaded.postValue(LiveResult.Failure(it))
            }).disposedBy(subs)
    }


}
