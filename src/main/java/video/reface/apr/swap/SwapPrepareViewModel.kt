/*
 * Turns stored face records into LiveData for the swap screen. The lazily built `face` stream
 * follows the selected face id in preferences. `loadFace` fetches one face by id, once. Both run
 * database loads on the io scheduler and post results from there. Their subscriptions share one
 * CompositeDisposable, which `onCleared` clears.
 */
package video.reface.apr.swap

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import video.reface.apr.data.Face
import video.reface.apr.refaceApp
import video.reface.apr.util.disposedBy
import video.reface.apr.util.sentryError

class SwapPrepareViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Collects every subscription from both loaders, so `onCleared` can drop them all at once.
     */
    private val disposable = CompositeDisposable()

    /**
     * `lazy` builds the stream, and subscribes, only on first access and only once per view model.
     */
    val face: LiveData<Face> by lazy { observeCurrentFace() }

    private fun observeCurrentFace(): LiveData<Face> {
        val data = MutableLiveData<Face>()
        // `startWith` injects the key so the current selection loads at once, before any
        // preference change. Empty ids are skipped. `concatMap` keeps the loads in selection
        // order. `postValue` is used because results arrive on an io thread.
        refaceApp().prefs.changes()
            .startWith("selected_face_id")
            .filter { it == "selected_face_id" }
            .map { refaceApp().prefs.selectedFaceId }
            .filter { it.isNotEmpty() }
            .concatMap { faceId ->
                refaceApp()
                    .db.faceDao()
                    .load(faceId)
                    .subscribeOn(Schedulers.io())
                    .toObservable()
            }
            .subscribe(
                { data.postValue(it) },
                { sentryError(javaClass.simpleName, "cannot load face from db", it) }
            )
            .disposedBy(disposable)

        return data
    }

    /**
     * Each call makes a fresh LiveData and subscription. Repeated calls for the same id are not
     * merged.
     */
    fun loadFace(faceId: String): LiveData<Face> {
        val data = MutableLiveData<Face>()
        refaceApp()
            .db.faceDao()
            .load(faceId)
            .subscribeOn(Schedulers.io())
            .subscribe(
                { data.postValue(it) },
                { sentryError(javaClass.simpleName, "cannot load face from db", it) }
            )
            .disposedBy(disposable)
        return data
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }

    companion object {
        private val TAG = SwapPrepareViewModel::class.java.simpleName
    }
}
