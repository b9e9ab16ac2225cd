/*
 * Exposes the starred gifs from the local database as LiveData. The database watch starts only
 * when gifs is first read and is stopped when the model is cleared.
 */
package video.reface.apr.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import video.reface.apr.data.Gif
import video.reface.apr.refaceApp
import video.reface.apr.util.sentryError

class FavoritesViewModel(app: Application) : AndroidViewModel(app) {

    private var disposable: Disposable? = null

    /**
     * lazy runs loadGifs at most once per model, so disposable holds exactly one subscription for
     * onCleared to dispose.
     */
    val gifs: LiveData<List<Gif>> by lazy { loadGifs() }

    private fun loadGifs(): LiveData<List<Gif>> {
        val data = MutableLiveData<List<Gif>>()
        disposable = refaceApp().db.starDao().watchAll()
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // postValue is used because the watch is subscribed on the io scheduler, off
                    // the main thread.
                    data.postValue(it)
                }, {
                    // Errors are only reported, so the LiveData keeps its last list, or none if
                    // nothing was loaded yet.
                    sentryError(this.javaClass.simpleName, "cannot load starred gifs", it)
                })
        return data
    }

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

}
