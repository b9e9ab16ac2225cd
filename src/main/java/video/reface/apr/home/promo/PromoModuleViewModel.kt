/*
 * Gives the promo module face data as LiveData read from the app database on the io scheduler.
 * face is a lazily created stream that follows the selected-face preference, while loadFace does a
 * one-time lookup for a given id. The subscription behind face is kept in disposable and released
 * in onCleared.
 */
package video.reface.apr.home.promo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import video.reface.apr.refaceApp
import video.reface.apr.data.Face
import video.reface.apr.util.sentryError

class PromoModuleViewModel(application: Application) : AndroidViewModel(application) {

    private var disposable: Disposable? = null

    val face by lazy {
        observeCurrentFace()
    }

    fun observeCurrentFace(): LiveData<Face> {
        val faceLive = MutableLiveData<Face>()
        // Emit the current face at once, then on every change of the selected face
        disposable = refaceApp(this).prefs.changes()
            .startWith("selected_face_id")
            .filter { it == "selected_face_id" }
            .map { refaceApp(this).prefs.selectedFaceId }
            .filter { it.isNotEmpty() }
            .concatMap { faceId: String ->
                refaceApp(this).db.faceDao()
                    .load(faceId)
                    .subscribeOn(Schedulers.io())
                    .toObservable()
            }
            .subscribe(faceLive::postValue) {
            // An error ends the subscription, so after it is reported face stops updating.
            sentryError(
                javaClass.simpleName,
                "cannot load face from db", it
            )
        }
        return faceLive
    }

    fun loadFace(faceId: String): LiveData<Face> {
        // onErrorComplete turns a failed lookup into completion, so the LiveData emits no value
        // rather than an error.
        return LiveDataReactiveStreams.fromPublisher(refaceApp(this).db.faceDao().load(faceId)
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .toFlowable())
    }

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    companion object {
        private val TAG = PromoModuleViewModel::class.java.simpleName
    }
}
